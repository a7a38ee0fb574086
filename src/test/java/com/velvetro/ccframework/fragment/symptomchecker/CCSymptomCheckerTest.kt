package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The symptom checker from the tile menu's "CCSymptoms" view, on the shipped content. */
@RunWith(RobolectricTestRunner::class)
class CCSymptomCheckerTest {

    private lateinit var host: HostActivity

    @Before
    fun startAtSymptomBrowser() {
        signApp()
        RuntimeEnvironment.getApplication().getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).putBoolean("ModSBDontShow", false).commit()
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.navMenu!!.sections!![0].elements!!.first { it.title == "Symptom Checker" }.makeCCAction(host).getSubclassAction().execute()
        idle()
        val select = top() as CCFragProfileSelect
        select.requireView().findViewById<View>(R.id.btn_continue).performClick()   // child, any gender
        idle()
        assertTrue(top() is CCFragSymptomBrowser)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun top() = host.supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun tapRow(list: ListView, text: String) {
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? CCRowData)?.text == text }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        idle()
    }

    private fun browserList() = top()!!.requireView().findViewById<ListView>(R.id.list)

    @Test
    fun aToZRowOpensTheTopic() {
        top()!!.requireView().findViewById<View>(R.id.frequently).performClick()
        tapRow(browserList(), "Fever")
        val problem = top() as CCFragProblem
        assertEquals("Fever", problem.title)
        assertEquals("1", host.encounter.lastSCETopicViewed?.id)
    }

    @Test
    fun bodyAreaTopicListGroupsAndOrdersTopics() {
        top()!!.requireView().findViewById<View>(R.id.ba_ui_toggle).performClick()   // homunculus -> list
        tapRow(browserList(), "Head")
        val list = top() as CCFragTopicList
        val rows = list.adapter!!.rows
        assertEquals(listOf("Select your child's most concerning symptom", "Earache", "Fever", "Teething",
            "Or consider other body areas", "Skin", "Other Symptoms"), rows.map { it.text })
        assertEquals(listOf(true, false, false, false, true, false, false), rows.map { it.isSection() })

        tapRow(list.requireView().findViewById(R.id.list), "Skin")
        assertEquals(listOf("Fever", "Or consider other body areas", "Other Symptoms"),
            (top() as CCFragTopicList).adapter!!.rows.drop(1).map { it.text })
    }

    @Test
    fun problemGroupsSymptomsByUrgencyAndHomeCareOpensCareAdvice() {
        top()!!.requireView().findViewById<View>(R.id.frequently).performClick()
        tapRow(browserList(), "Fever")
        val problem = top() as CCFragProblem
        val rows = problem.symptomAdapter!!.rows
        val now = "Get help now if"
        val soon = "Get help soon if"
        val home = "Care for your child at home if"
        assertEquals(listOf(now, "1-1", "1-2", "1-3", "1-4", "1-5", soon, "1-6", "1-7", home, "1-8"),
            rows.map { (it.getObject() as? SCESymptom)?.id ?: it.text })

        tapRow(problem.requireView().findViewById(R.id.list), "Fever with no other symptoms and acting normal when the fever comes down")
        assertTrue(top() is CCFragCareAdvice)
        assertEquals("1-8", host.encounter.summary.symptomsSelected[0].id)
    }
}
