/*
 * Drives the symptom checker end to end under Robolectric on the bundled content, starting each
 * test from the symptom browser that the setup reaches through the tile menu and the profile
 * screen. Every step clicks a view, a list row or a link in a WebView, then idles the main looper
 * so fragment transactions and posted work finish before the next lookup. `top()` always reads
 * whichever fragment now fills the content frame, so each helper acts on the screen the previous
 * step left. Links are tapped by taking an href from the HTML last loaded into the page's only
 * WebView and handing it to that WebView's client. Launched intents are then read back from the
 * shadow activity.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.ccframework.R
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.ACSearch
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The symptom checker from the tile menu's "CCSymptoms" view, on the shipped content. */
@RunWith(RobolectricTestRunner::class)
class CCSymptomCheckerTest {

    private lateinit var host: HostActivity

    @Before
    fun startAtSymptomBrowser() {
        signApp()
        // Written before the activity is built so that its creation already sees these flags;
        // commit() writes them synchronously rather than in the background.
        RuntimeEnvironment.getApplication().getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).putBoolean("ModSBDontShow", false).commit()
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the next line.
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // first() throws if no element of the first section has this title, and the `!!` calls
        // throw if the menu or its sections are missing, so a changed menu fails here.
        host.navMenu!!.sections!![0].elements!!.first { it.title == "Symptom Checker" }.makeCCAction(host).getSubclassAction().execute()
        // Lets the fragment transaction started by the action commit before `top()` is read.
        idle()
        val select = top() as CCFragProfileSelect
        select.requireView().findViewById<View>(R.id.btn_continue).performClick()   // child, any gender
        idle()
        assertTrue(top() is CCFragSymptomBrowser)
    }

    /**
     * The main looper is paused under Robolectric, so queued tasks, including fragment commits,
     * run only when this drains them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun top() = host.supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun tapRow(list: ListView, text: String) {
        // Non-CCRowData items become null under `as?` and never match. The text must match
        // exactly, and first() throws when no row has it.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? CCRowData)?.text == text }
        // The row's view is built with getView so the click listener receives a real view,
        // position and id, as in a real tap.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        idle()
    }

    private fun browserList() = top()!!.requireView().findViewById<ListView>(R.id.list)

    /**
     * Gives null for items that are not CCRowData, which is why some callers filter nulls out.
     */
    private fun rowTexts(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as? CCRowData)?.text }

    /**
     * Flattens the view tree depth-first, root first. A root with children A and B, where A holds
     * C, yields [root, A, C, B].
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() fails unless the current screen holds exactly one WebView.
     */
    private fun web() = views(top()!!.requireView()).filterIsInstance<WebView>().single()

    /** Taps the page's link whose href starts with [prefix], as the WebView hands it to its client. */
    private fun tapLink(prefix: String) {
        val html = shadowOf(web()).lastLoadDataWithBaseURL.data
        val href = Regex("href=\"($prefix[^\"]*)\"").find(html)!!.groupValues[1]
        // True means the client took over the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), href))
        idle()
    }

    /**
     * Removes the intent from the shadow's queue, so each call returns the next activity started.
     */
    private fun started(): Intent = shadowOf(host).nextStartedActivity

    private fun openFever() {
        top()!!.requireView().findViewById<View>(R.id.frequently).performClick()
        tapRow(browserList(), "Fever")
    }

    /** Chooses a symptom on the problem screen, then the option [option] of the what-to-do dialog (none: closes it). */
    private fun chooseSymptomThen(symptom: String, option: String?) {
        tapRow(top()!!.requireView().findViewById(R.id.list), symptom)
        val dialog = ShadowDialog.getLatestDialog()
        // With no option, the dialog is dismissed and the helper returns early; the looper is
        // still idled.
        if (option == null) return dialog.dismiss().also { idle() }
        // The options are found by walking the dialog's window views, which requires exactly one
        // ListView.
        val list = views(dialog.window!!.decorView).filterIsInstance<ListView>().single()
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? CCAPIElement)?.title == option }
        // No view and id 0 are passed, so the click relies only on the position.
        list.performItemClick(null, pos, 0)
        idle()
    }

    private fun openTile(title: String) {
        host.navMenu!!.sections!![0].elements!!.first { it.title == title }.makeCCAction(host).getSubclassAction().execute()
        idle()
    }

    /**
     * Only an added onboarding fragment counts, anywhere in the manager, not just in the content
     * frame.
     */
    private fun onboardingShown() = host.supportFragmentManager.fragments.any { it is CCFragModularOnboarding && it.isAdded }

    @Test
    fun aToZRowOpensTheTopic() {
        top()!!.requireView().findViewById<View>(R.id.frequently).performClick()
        tapRow(browserList(), "Fever")
        val problem = top() as CCFragProblem
        assertEquals("Fever", problem.title)
        // Opening the topic records it on the encounter, with id "1" for Fever.
        assertEquals("1", host.encounter.lastSCETopicViewed?.id)
    }

    @Test
    fun bodyAreaTopicListGroupsAndOrdersTopics() {
        top()!!.requireView().findViewById<View>(R.id.ba_ui_toggle).performClick()   // homunculus -> list
        tapRow(browserList(), "Head")
        host.onBackPressed(); idle()                    // the browser's view is rebuilt, still in list mode
        // Both values are compared as one pair, so a failure shows the list's visibility and the
        // homunculus state together.
        assertEquals(View.VISIBLE to false, browserList().visibility to top()!!.requireView().findViewById<View>(R.id.homunculus).isShown)
        tapRow(browserList(), "Head")
        val list = top() as CCFragTopicList
        val rows = list.adapter!!.rows
        // Headers sit among the topics: one before the head topics, one before the other body
        // areas.
        assertEquals(listOf("Select your child's most concerning symptom", "Earache", "Fever", "Teething",
            "Or consider other body areas", "Skin", "Other Symptoms"), rows.map { it.text })
        // Only positions 0 and 4, the two headers, report isSection().
        assertEquals(listOf(true, false, false, false, true, false, false), rows.map { it.isSection() })

        // Tapping another body area replaces the list. drop(1) skips its first header, leaving
        // Fever, the header and the remaining area.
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
        // Headers map to their text and symptoms to their ids, giving five "now" symptoms, two
        // "soon" and one home-care symptom, in that order.
        assertEquals(listOf(now, "1-1", "1-2", "1-3", "1-4", "1-5", soon, "1-6", "1-7", home, "1-8"),
            rows.map { (it.getObject() as? SCESymptom)?.id ?: it.text })
        val list = problem.requireView().findViewById<ListView>(R.id.list)   // a header's view recycled for a symptom: no header colour
        // The header view from position 0 is passed back as the recycled view for position 1.
        assertNull(problem.symptomAdapter!!.getView(1, problem.symptomAdapter!!.getView(0, null, list), list)!!.findViewById<TextView>(R.id.text).background)

        tapRow(problem.requireView().findViewById(R.id.list), "Fever with no other symptoms and acting normal when the fever comes down")
        assertTrue(top() is CCFragCareAdvice)
        // The chosen home-care symptom is the first entry in the encounter summary.
        assertEquals("1-8", host.encounter.summary.symptomsSelected[0].id)
    }

    @Test
    fun keywordSearchNeedsThreeLetters_specialTopicTitleOpensItsPage_itsDentistLinkSaysNoneIsStored() {
        val edit = top()!!.requireView().findViewById<EditText>(R.id.edit)
        // The assertion checks that the field took focus before text is typed.
        assertTrue(edit.requestFocus())
        edit.setText("te")
        // Two letters give no rows at all. The third letter ("tee") gives the one matching topic.
        assertEquals(emptyList<String>(), rowTexts(browserList()))
        edit.setText("tee")
        assertEquals(listOf("Teething"), rowTexts(browserList()))
        val found = mutableListOf<CCRowData>()                 // a row without a title matches nothing, and the search goes on
        ACSearch().searchTopics("teething", listOf(CCRowData(null), CCRowData("Teething")), found)
        assertEquals(listOf("Teething"), found.map { it.text })
        tapRow(browserList(), "Teething")
        val page = top() as CCFragSpecialTopic
        // A title from the search list opens a special-topic page with resource "501".
        assertEquals("501" to "Teething", page.resource to page.title)
        assertTrue(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("href=\"acaction://callDentist\""))   // the page's link; tapped:
        // Unlike `tapLink`, which needs true, this URL returns false from the client while the
        // toast still appears.
        assertFalse(shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), "acaction://callDentist"))
        // No saved profile holds a dentist at this point, so the stored-provider message is shown.
        assertEquals("No dentist is stored for your child. Add one under Health Profiles, Doctors & Dentists.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedProfileSetsTheEncounterAndTheSummaryShowsIt() {
        // A birthdate three years back. Calendar.MONTH is zero-based and is passed on unchanged.
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -3) }
        SCEHealthProfileList().apply {
            addHealthProfile(SCEHealthProfile().apply { id = "p1"; name = "Emma"; gender = SCEHealthProfile.GenderType.FEMALE; isComplete = true
                formatAndSetBirthdate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH)) })
        }.save(host)
        // Back from the browser returns to the profile-select screen.
        host.onBackPressed()
        idle()
        val profiles = (top() as CCFragProfileSelect).requireView().findViewById<ListView>(R.id.list)
        assertEquals(1, profiles.adapter.count)
        // Choosing the saved profile copies its id, name and gender onto the encounter.
        profiles.performItemClick(null, 0, 0)
        idle()
        assertTrue(top() is CCFragSymptomBrowser)
        val encounter = host.encounter
        assertEquals("p1" to "Emma", encounter.healthProfileId to encounter.name)
        assertEquals(SCEHealthProfile.GenderType.FEMALE, encounter.gender)

        top()!!.requireView().findViewById<View>(R.id.ba_ui_toggle).performClick()   // the body area list
        tapRow(browserList(), "Other Symptoms")
        tapRow(top()!!.requireView().findViewById(R.id.list), "Fever")
        // The dialog is only closed, yet the symptom still appears in the summary checked below.
        chooseSymptomThen("Fever has lasted more than 3 days", null)
        host.findViewById<View>(R.id.right_nav).performClick()
        idle()
        // The summary overlay is not in the content frame; it is found among all added fragments.
        val summary = host.supportFragmentManager.fragments.filterIsInstance<CCFragSymptomStatusOverlay>().single().requireView()
        fun text(id: Int) = summary.findViewById<TextView>(id).text.toString()
        // agePretty comes from the encounter, so the expected text follows today's date.
        assertEquals("Emma, ${encounter.agePretty}, Child", text(R.id.age))
        assertEquals(listOf("Female", "Fever", "Fever has lasted more than 3 days"), listOf(text(R.id.gender), text(R.id.topics), text(R.id.symptoms)))
    }

    @Test
    fun careAdviceSharesByEmailOpensDosageAndReturnsToMenu() {
        openFever()
        tapRow(top()!!.requireView().findViewById(R.id.list), "Fever with no other symptoms and acting normal when the fever comes down")
        tapLink("contentlink://share")
        // The share link starts a chooser, whose EXTRA_INTENT holds the mail intent.
        val mail = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Android's Uri.getQueryParameter throws on opaque URIs such as "mailto:...". Adding "//x"
        // makes the URI hierarchical so subject and body can be read.
        val uri = Uri.parse(mail.dataString!!.replaceFirst("mailto:", "mailto://x"))
        assertEquals("Children's Health re: Fever", uri.getQueryParameter("subject"))
        val body = uri.getQueryParameter("body")!!
        // The body is the assertion message, so a failure prints it. The numbering is followed by
        // two non-breaking spaces.
        assertTrue(body, body.contains("Fever with no other symptoms") && body.contains("1.\u00a0\u00a0Give extra fluids"))

        tapLink("dosage://Acetaminophen")
        assertEquals("Acetaminophen", (top() as CCFragSpecialTopic).title)
        assertTrue(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("Give every 4 to 6 hours"))
        // Back returns to the care advice page, whose menu link leads to the tile menu.
        host.onBackPressed()
        idle()
        tapLink("contentlink://menu")
        assertTrue(top() is CCFragTileMenu)
    }

    @Test
    fun firstAidListsLifeThreateningFirstSearchesAndOpensATopic_showFirstAidFromA911Symptom() {
        openFever()
        chooseSymptomThen("Not moving or too weak to stand", "First Aid")
        val fa = top() as CCFragFirstAid
        val list = fa.requireView().findViewById<ListView>(R.id.list)
        // "Choking" and "Seizure" appear twice, under the life-threatening header and in the full
        // A-Z list.
        assertEquals(listOf("Life-Threatening", "Choking", "Seizure", "All First Aid Topics", "Bee Sting", "Choking", "Minor Burn",
            "Nosebleed", "Seizure"), rowTexts(list))
        // "scald" is not in any title, yet it finds "Minor Burn", so the filter matches more than
        // titles.
        fa.requireView().findViewById<EditText>(R.id.edit).setText("scald")
        assertEquals(listOf("Minor Burn"), rowTexts(list))
        tapRow(list, "Minor Burn")
        val page = top() as CCFragSpecialTopic
        assertEquals("304" to "Minor Burn", page.resource to page.title)
        assertTrue(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("Cool the burn under cool running water"))
    }

    @Test
    fun parentAdviceCategoriesAToZAndSearchOpenTopics_onboardingOnFirstVisitAndFromQuestionButton() {
        openTile("Parent Advice")
        assertTrue(onboardingShown())
        // Back closes the onboarding shown on the first visit, leaving the Parent Advice
        // categories.
        host.onBackPressed()
        idle()
        val pam = top() as CCFragPAM
        fun list() = pam.requireView().findViewById<ListView>(R.id.list)
        assertEquals(listOf("Behavior", "Nutrition", "Sleep"), rowTexts(list()))
        tapRow(list(), "Sleep")
        val topics = top()!!.requireView().findViewById<ListView>(R.id.list)
        assertEquals(listOf("Bedtime Routines", "Night Waking"), rowTexts(topics))
        tapRow(topics, "Night Waking")
        assertTrue(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("Nightmares are common"))
        // Two backs leave the topic page and the topic list, returning to the categories.
        host.onBackPressed(); idle(); host.onBackPressed(); idle()

        pam.requireView().findViewById<View>(R.id.frequently).performClick()
        assertEquals(View.VISIBLE, pam.requireView().findViewById<View>(R.id.lst_alpha_lett).visibility)
        assertEquals(listOf("Bedtime Routines", "Healthy Snacks", "Night Waking", "Screen Time", "Temper Tantrums"),
            rowTexts(list()).filterNotNull().filter { it.length > 1 })
        val edit = pam.requireView().findViewById<EditText>(R.id.edit)
        assertTrue(edit.requestFocus())
        edit.setText("screen")
        assertEquals(listOf("Screen Time"), rowTexts(list()))
        tapRow(list(), "Screen Time")
        assertEquals("105", (top() as CCFragSpecialTopic).resource)

        host.onBackPressed(); idle(); host.onBackPressed(); idle()
        openTile("Parent Advice")
        // The second visit shows no onboarding. The question button at right_nav brings it back.
        assertFalse(onboardingShown())
        host.findViewById<View>(R.id.right_nav).performClick()
        idle()
        assertTrue(onboardingShown())
    }

    @Test
    fun showCareAdviceFromADoctorSymptom_callLinksOnFirstAidPagesAskToDial() {
        openFever()
        chooseSymptomThen("Fever went away for a day and came back", "Care Advice")
        val advice = top() as CCFragCareAdvice
        assertEquals("Fever", advice.title)
        assertTrue(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("Give extra fluids"))

        // The action is built and run directly from the care advice screen, without going through
        // a symptom.
        CCAction(host, "showFirstAid").getSubclassAction().execute()
        idle()
        for ((topic, tel) in listOf("Choking" to "tel:911", "Minor Burn" to "tel:18002221222")) {
            tapRow(top()!!.requireView().findViewById(R.id.list), topic)
            tapLink("acaction://")
            val dial = started()
            assertEquals(Intent.ACTION_VIEW to tel, dial.action to dial.dataString)
            host.onBackPressed()
            idle()
        }
    }
}
