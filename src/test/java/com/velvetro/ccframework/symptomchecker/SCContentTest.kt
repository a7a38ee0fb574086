/*
 * Checks the bundled symptom-checker content and health-profile storage, using a HostActivity that
 * is built but never taken through its lifecycle, only as a Context for assets and private files.
 * Content tests make an SCContentProvider for the first shipped locale and check keyword search,
 * topic lookup and how advice text links dosage names. The profile test saves a list to private
 * storage and reads it back into a fresh object. The index test serves a zip from a local HTTP
 * server and waits for SCIndexAsyncTask to unpack it and report back on the main looper.
 */
package com.velvetro.ccframework.symptomchecker

import android.os.Looper
import com.melvomex.android.Childrenspgh.HostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.sc.CCKeywordAdapter
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Advice
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import com.velvetro.ccframework.symptomchecker.scapi.SCIndexAsyncTask
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The symptom-checker content of the working locale, and health profiles in private storage. */
@RunWith(RobolectricTestRunner::class)
class SCContentTest {
    /**
     * get() without setup() returns the activity uncreated. The lazy delegate builds it on first
     * use in each test.
     */
    private val host: CCHostActivity by lazy { Robolectric.buildActivity(HostActivity::class.java).get() }

    /** The provider of the shipped locale, as CCHostActivity builds it. */
    private fun provider(): SCContentProvider {
        val shipped = JSONObject(host.assets.open("cc/locales_shipped.json").bufferedReader().readText())
        // Only the first entry of "supported_locales" is used.
        return SCContentProvider(AppLocale(shipped.getJSONArray("supported_locales").getJSONObject(0)), host)
    }

    @Test
    fun titleSearchFindsTopicByKeyword() {
        val sc = provider()
        val search = CCKeywordAdapter(host.layoutInflater, host)
        search.setRows(sc.getPedTitles())
        // "temperature" is not the title, yet the first row found is Fever, so titles are matched
        // by keyword.
        search.searchTopics("temperature")

        val found = search.getRowData(0)!!.getObject() as SCTitle
        assertEquals("Fever", found.title)
        val topic = sc.getTopic(found.id!!)!!
        assertEquals("Fever", topic.title)
        // The topic needs more than one disposition, and its advice text must already hold a
        // dosage link.
        assertTrue(topic.dispositions.size > 1 && topic.advice!!.adjustedText.contains("dosage://Acetaminophen"))
    }

    @Test
    fun healthProfileSavedToUserdataReadsBack() {
        val profile = SCEHealthProfile().apply {
            id = "p1"; name = "Sam"; gender = SCEHealthProfile.GenderType.MALE
            // Month 4 is stored as "04" and read back as 4, with no offset.
            formatAndSetBirthdate(2019, 4, 7)
            addProvider(SCEProvider().apply { setType(SCEProvider.ProviderType.PRIMARYCARE); setName("Dr. Lee"); setPhone("412-555-0123") })
            addProvider(SCEProvider().apply { setType(SCEProvider.ProviderType.DENTIST); setName("Dr. Ruiz"); setPhone("412-555-0177") })
            addMedication(SCEMedication().apply { id = "m1"; name = "Amoxicillin"; dosage = "5 mL"; frequency = "twice a day" })
        }
        SCEHealthProfileList().apply { load(host); addHealthProfile(profile); save(host) }
        assertTrue(File(host.filesDir, "userdata/profiles.json").isFile)

        // A fresh list reads the file, so these values come from disk, not from the object saved
        // above.
        val back = SCEHealthProfileList().apply { load(host) }.getHealthProfile("p1")!!
        assertEquals("2019--04--07", back.birthdate)
        assertEquals(listOf(2019, 4, 7), listOf(back.year, back.month, back.day))
        assertEquals("Dr. Lee", back.getProvider(SCEProvider.ProviderType.PRIMARYCARE)!!.getName())
        assertEquals("412-555-0177", back.getProvider(SCEProvider.ProviderType.DENTIST)!!.getPhone())
        assertEquals(listOf("Amoxicillin"), back.medications.map { it.name })
        assertEquals("twice a day", back.medications[0].frequency)
    }

    /** Advice with a "<" of its own is mailed as it reads; a lower-case dosage name or one with "+" is linked once. */
    @Test(timeout = 20_000)
    fun adviceEmailKeepsTheTextAndDosageNamesLinkOnce() {
        // The links expected below use the part of each title before its parenthesis, e.g. "zinc
        // oxide (Desitin)" yields the link "zinc oxide".
        File(host.filesDir, "cc/en-US/sc/dosages.json").apply { parentFile!!.mkdirs() }.writeText(
            """{"pediatric": [{"id": "8", "title": "zinc oxide (Desitin)"}, {"id": "9", "title": "Amoxicillin + clavulanate (Augmentin)"}]}""")
        val advice = SCTopic_Advice(JSONObject().put("text", "Put on zinc oxide. Give Amoxicillin + clavulanate.<br>Call if your baby is < 3 months old."), true, provider())
        // The text's lower-case "zinc oxide" is linked, and the "+" is kept as is in the href. The
        // "<" before "3 months" stays unescaped, and the "<br>" is left untouched.
        assertEquals("Put on <a href=\"dosage://zinc oxide\">zinc oxide</a>. Give <a href=\"dosage://Amoxicillin + clavulanate\">" +
            "Amoxicillin + clavulanate</a>.<br>Call if your baby is < 3 months old.", advice.adjustedText)
        // The email is the raw text, with none of the added links.
        assertEquals(advice.text, advice.getAdviceEmail())
    }

    /** The index download unpacks a zip whose files sit in a folder, served on this machine. */
    @Test
    fun indexDownloadUnpacksFilesInAFolder() {
        // Holds a folder entry and a file inside it. use() closes the stream, finishing the zip,
        // before toByteArray() runs.
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z ->
            z.putNextEntry(ZipEntry("scindex/")); z.putNextEntry(ZipEntry("scindex/1.json")); z.write("{}".toByteArray()) } }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Every path is answered with the same zip and an exact content length.
        server.createContext("/") { it.sendResponseHeaders(200, zip.size.toLong()); it.responseBody.use { o -> o.write(zip) } }
        server.start()
        try {
            var done: String? = null
            val task = SCIndexAsyncTask(host, "en-US")
            task.setFinishedItem(object : SCIndexAsyncTask.IIdxTaskFinished { override fun allDone(msg: String) { done = msg } })
            // get() blocks until the background work ends. The second argument, "5", is what
            // allDone reports.
            task.execute("http://localhost:${server.address.port}/index.zip", "5").get()
            // The finished callback is posted to the main looper, so `done` is set only after this
            // idle.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("5", done)
            // The folder inside the zip is kept under the task's output path.
            assertEquals("{}", File(task.mOutputPath, "scindex/1.json").readText())
        } finally {
            server.stop(0)
        }
    }
}
