package com.velvetro.ccframework.symptomchecker

import com.melvomex.android.Childrenspgh.HostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.sc.CCKeywordAdapter
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The symptom-checker content of the working locale, and health profiles in private storage. */
@RunWith(RobolectricTestRunner::class)
class SCContentTest {
    private val host: CCHostActivity by lazy { Robolectric.buildActivity(HostActivity::class.java).get() }

    /** The provider of the shipped locale, as CCHostActivity builds it. */
    private fun provider(): SCContentProvider {
        val shipped = JSONObject(host.assets.open("cc/locales_shipped.json").bufferedReader().readText())
        return SCContentProvider(AppLocale(shipped.getJSONArray("supported_locales").getJSONObject(0)), host)
    }

    @Test
    fun titleSearchFindsTopicByKeyword() {
        val sc = provider()
        val search = CCKeywordAdapter(host.layoutInflater, host)
        search.setRows(sc.getPedTitles())
        search.searchTopics("temperature")

        val found = search.getRowData(0)!!.getObject() as SCTitle
        assertEquals("Fever", found.title)
        val topic = sc.getTopic(found.id!!)!!
        assertEquals("Fever", topic.title)
        assertTrue(topic.dispositions.size > 1 && topic.advice!!.adjustedText.contains("dosage://Acetaminophen"))
    }

    @Test
    fun healthProfileSavedToUserdataReadsBack() {
        val profile = SCEHealthProfile().apply {
            id = "p1"; name = "Sam"; gender = SCEHealthProfile.GenderType.MALE
            formatAndSetBirthdate(2019, 4, 7)
            addProvider(SCEProvider().apply { setType(SCEProvider.ProviderType.PRIMARYCARE); setName("Dr. Lee"); setPhone("412-555-0123") })
            addProvider(SCEProvider().apply { setType(SCEProvider.ProviderType.DENTIST); setName("Dr. Ruiz"); setPhone("412-555-0177") })
            addMedication(SCEMedication().apply { id = "m1"; name = "Amoxicillin"; dosage = "5 mL"; frequency = "twice a day" })
        }
        SCEHealthProfileList().apply { load(host); addHealthProfile(profile); save(host) }
        assertTrue(File(host.filesDir, "userdata/profiles.json").isFile)

        val back = SCEHealthProfileList().apply { load(host) }.getHealthProfile("p1")!!
        assertEquals("2019--04--07", back.birthdate)
        assertEquals(listOf(2019, 4, 7), listOf(back.year, back.month, back.day))
        assertEquals("Dr. Lee", back.getProvider(SCEProvider.ProviderType.PRIMARYCARE)!!.getName())
        assertEquals("412-555-0177", back.getProvider(SCEProvider.ProviderType.DENTIST)!!.getPhone())
        assertEquals(listOf("Amoxicillin"), back.medications.map { it.name })
        assertEquals("twice a day", back.medications[0].frequency)
    }
}
