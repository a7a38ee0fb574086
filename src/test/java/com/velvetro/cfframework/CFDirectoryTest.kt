/*
 * Runs the provider and facility directory view models against StubServer, which is started once
 * for the whole class on its default port. Each test makes view models with the application, sets
 * their LiveData inputs, and waits in `await`, which alternates idling the main looper with short
 * sleeps until a value is posted. Results are checked for order, paging, filtering and for empty
 * answers, partly against the stubs/data/directory.json data the server answers from. A signature
 * is put on the package before each test. One test also swaps the AsyncTask executor and restores
 * it afterwards.
 */
package com.velvetro.cfframework

import android.content.pm.Signature
import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.gson.JsonParser
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel
import com.velvetro.stubserver.StubServer
import java.io.File
import java.util.concurrent.Executor
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The directory view models against the stand-in server, as the search and results screens use them. */
@RunWith(RobolectricTestRunner::class)
class CFDirectoryTest {
    companion object {
        /**
         * The server lives for the whole class, so every test shares it.
         */
        @BeforeClass @JvmStatic fun startServer() = StubServer.start(StubServer.DEFAULT_PORT)
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    /**
     * A getter, because Robolectric gives each test a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** An installed app is signed; Robolectric's package has no signature, which the auth client hashes. */
    @Before
    fun signPackage() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("3082"))
    }

    /** Runs the main looper until the background request has posted a value that passes [done]. */
    private fun <T> await(live: LiveData<T>, done: (T) -> Boolean = { true }): T {
        // Gives up after 30 seconds and throws AssertionError instead of hanging.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // Delivers values that background threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns the first posted value that `done` accepts. By default that is any non-null
            // value.
            live.value?.let { if (done(it)) return it }
            // Leaves time for the network threads between polls.
            Thread.sleep(20)
        }
        throw AssertionError("no answer from the directory")
    }

    /**
     * `!!` makes a contact without a distance fail the test.
     */
    private fun distances(list: List<CFContact>) = list.map { it.distance!!.toDouble() }

    @Test
    fun facilitiesNearestFirstAndProvidersPageOn() {
        val facilities = CFFacilityViewModel(app)
        facilities.lat.value = "40.5230"   // Riverton
        facilities.lon.value = "-80.0150"
        val near = await(facilities.list)
        assertEquals("ExpressCare Riverside", near[0].title)
        // The distances are already in ascending order, so the nearest facility comes first.
        assertEquals(near.map { it.distance!!.toDouble() }.sorted(), near.map { it.distance!!.toDouble() })
        assertEquals(8, facilities.count.value)

        val contacts = CFContactViewModel(app)
        contacts.lat.value = "40.4030"     // Hilltop
        contacts.lon.value = "-79.8950"
        val first = await(contacts.list).toList()
        // The first page holds 25 providers, while count reports all 40.
        assertEquals(25, first.size)
        assertEquals(40, contacts.count.value)
        assertEquals("Hilltop", first[0].city)
        contacts.getNextPage()
        contacts.getNextPage()             // while page 2 loads: no second request
        // The list may still hold page 1 while page 2 loads, so the wait lasts until searching is
        // false.
        val all = await(contacts.list) { contacts.searching.value == false }
        assertEquals(40, all.size)
        // 40 distinct ids show that no page was added twice.
        assertEquals(40, all.map { it.id }.toSet().size)
        assertEquals(distances(all).sorted(), distances(all))
        assertEquals(2, contacts.page.value)
    }

    @Test
    fun specialtyAndInsuranceSearchReturnsOnlyMatchingProviders() {
        val specialty = await(CFSpecialtyViewModel(app).list).first { it.description == "Cardiology" }
        val insurance = await(CFInsuranceViewModel(app).list).first { it.name == "Medical Assistance (Medicaid)" }
        val contacts = CFContactViewModel(app)
        contacts.specialty.value = specialty.code
        contacts.insurance.value = insurance.id
        val found = await(contacts.list).map { it.id }.toSet()

        val dir = JsonParser.parseString(File("stubs/data/directory.json").readText()).asJsonObject
        // The expected set is computed straight from the directory data: providers with specialty
        // "CARD" that also take the chosen insurance.
        val expected = dir.getAsJsonArray("providers").map { it.asJsonObject }
            .filter { p -> p.getAsJsonArray("specialties").any { it.asString == "CARD" } && p.getAsJsonArray("insurances").any { it.asLong == insurance.id } }
            .map { it.get("id").asLong }.toSet()
        val cardiologists = dir.getAsJsonArray("providers").count { p -> p.asJsonObject.getAsJsonArray("specialties").any { it.asString == "CARD" } }
        // Some cardiologists must lack that insurance, or the test could not show that the
        // insurance filter was applied.
        assertTrue(expected.isNotEmpty() && expected.size < cardiologists)
        assertEquals(expected, found)
        assertTrue(contacts.list.value!!.all { it.subtitle == "Cardiology" })
    }

    /** Search text is sent whole: cut at its "&", "Carter" would find a provider and "Riverton" two locations. */
    @Test
    fun searchTextWithAnAmpersandIsSentWhole() {
        val contacts = CFContactViewModel(app)
        contacts.name.value = "Carter & Bennett"
        val facilities = CFFacilityViewModel(app)
        facilities.city.value = "Riverton & Hilltop"
        // Both searches come back empty, so neither text was cut at its "&".
        assertEquals(listOf(0, 0), listOf(await(contacts.list).size, await(facilities.list).size))
    }

    /** A photo that is missing or not an image gives none, instead of throwing in the background task. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoThatCannotBeLoadedGivesNone() {
        // The tasks run here, so what they throw reaches the test.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        try {
            // One URL names an image the server lacks; the other is a local file that is not an
            // image.
            for (url in listOf("https://localhost:${StubServer.DEFAULT_PORT}/images/contact/none.png", File("stubs/data/directory.json").toURI().toString())) {
                val contacts = CFContactViewModel(app).apply { selected.value = CFContact().apply { image_url = url } }
                val facilities = CFFacilityViewModel(app).apply { selected.value = CFFacility().apply { image_url = url } }
                // The looper is idled before each read, so each value is read after its task has
                // posted it.
                assertEquals(listOf(null, null), listOf(contacts.image, facilities.image).map { shadowOf(Looper.getMainLooper()).idle(); it.value })
            }
        } finally {
            // Restores the executor, so tests that follow run their tasks in the background again.
            ShadowPausedAsyncTask.reset()
        }
    }

    @Test
    fun refusedTokenGivesEmptyList() {
        // An unknown client id: authentication and authorization are refused, the list call is sent
        // with no valid token and answered 401.
        val config = File(app.filesDir, "config").apply { mkdirs() }
        // A client id in the app's config file. The finally block deletes it, so later tests use
        // the default.
        File(config, "application.json").writeText("""{"client_id": "9999"}""")
        try {
            val contacts = CFContactViewModel(app)
            val list = await(contacts.list)
            assertTrue(list.isEmpty())
            assertEquals(0, contacts.count.value)
            // A refused request still ends the search, with a count of zero.
            assertEquals(false, contacts.searching.value)
        } finally {
            File(config, "application.json").delete()
        }
    }
}
