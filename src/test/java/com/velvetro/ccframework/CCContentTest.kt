/*
 * Checks CCAPIContentProvider against the shipped cc/ content for the locale the host would pick.
 * It also checks that a file in private storage at the same relative path overrides the shipped
 * one, and that a truncated update archive fails to unpack. Content elements must become the right
 * CC or generic action subclasses, with call911 starting a dial intent. The activity is only
 * built, never set up, because the tests use it solely as a context, asset source and intent
 * starter.
 */
package com.velvetro.ccframework

import android.content.Intent
import com.melvomex.android.Childrenspgh.HostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.action.CCCall911Action
import com.velvetro.ccframework.action.CCNothingAction
import com.velvetro.ccframework.action.CCShowAlertAction
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The content provider over the shipped cc/ files, and the CC actions built from content JSON. */
@RunWith(RobolectricTestRunner::class)
class CCContentTest {
    /**
     * Only buildActivity(...).get(): no lifecycle callbacks run. The lazy delegate builds one
     * activity per test instance on first use.
     */
    private val host: CCHostActivity by lazy { Robolectric.buildActivity(HostActivity::class.java).get() }

    /**
     * Reads straight from the APK assets, apart from the provider, so expected values do not
     * depend on the code under test.
     */
    private fun bundled(path: String) = JSONObject(host.assets.open(path).bufferedReader().readText())

    /** The shipped locale, as CCHostActivity picks it when the device language is English. */
    private val lang by lazy { bundled("cc/locales_shipped.json").getJSONArray("supported_locales").getJSONObject(0).getString("ccapi_locale") }

    @Test
    fun navMenuAndContactFromShippedFilesAndPrivateCopyWins() {
        val cp = CCAPIContentProvider(lang, host)
        // The shipped ver.json is the released one, and its nav_menu names the menu file to load.
        assertEquals("70_RELEASED", cp.getApiVer().status)
        val menu = cp.getApiMenu(cp.getApiVer().nav_menu)!!
        val tiles = menu.sections!![0].elements!!
        // Every tile of the first section must map to a real action; CCNothingAction would mean an
        // element with no action.
        assertTrue(tiles.isNotEmpty() && tiles.all { it.makeCCAction(host).getSubclassAction() !is CCNothingAction })

        val shipped = bundled("cc/$lang/contact/1.json")
        val contact = cp.getApiContact("1")!!
        assertEquals(shipped.getString("title"), contact.title)
        val card = cp.getApiContactViewModel("1", "1")!!
        // The contact card view model for contact "1" must carry the contact's office phone among
        // its fields.
        assertTrue(card.fields!!.any { it.value == contact.office_phone })

        // The same relative path under filesDir; the provider now reads this copy in place of the
        // asset.
        File(host.filesDir, "cc/$lang/contact/1.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"title": "Riverside Clinic", "office_phone": "412-555-0199"}""")
        // The same provider instance picks up the new file on its next call.
        assertEquals("Riverside Clinic", cp.getApiContact("1")!!.title)
        assertTrue(cp.getApiContactViewModel("1", "1")!!.fields!!.any { it.value == "412-555-0199" })
    }

    @Test
    fun updateArchiveCutShortFailsToUnzip() {
        val cp = CCAPIContentProvider(lang, host)
        // A one-entry zip built in memory from the shipped menu file. copyOf(100) keeps only its
        // first 100 bytes, which drops the archive's end records.
        val zip = java.io.ByteArrayOutputStream().also { ZipOutputStream(it).use { z ->
            z.putNextEntry(ZipEntry("menu/1.json")); z.write(host.assets.open("cc/$lang/menu/1.json").readBytes()) } }.toByteArray()
        cp.putApiFileBytes("cc", "content.zip", zip.copyOf(100))
        // Unpacking the cut archive must raise IOException.
        assertThrows(IOException::class.java) { cp.unzipApiFile("cc", "content.zip", "cc") }
    }

    @Test
    fun ccActionsFromJsonAndCall911Dials() {
        // The same path menus use: element JSON, then makeCCAction, then the typed subclass.
        fun action(json: String) = CCAPIElement().apply { fromJSON(JSONObject(json)) }.makeCCAction(host).getSubclassAction()

        val alert = action("""{"title": "Emergency", "action": {"type": "ccShowAlert", "resource": "1"}}""")
        assertTrue(alert is CCShowAlertAction && alert.resource == "1")
        // An element without an action becomes CCNothingAction.
        assertTrue(action("""{"title": "Nothing here"}""") is CCNothingAction)
        // A type that is not a CC one falls through to the generic ACShowViewAction.
        assertTrue(action("""{"action": {"type": "showView", "view": "CCFirstAid"}}""") is ACShowViewAction)

        val call = action("""{"title": "Call 911", "action": {"type": "call911"}}""")
        assertTrue(call is CCCall911Action)
        // execute reports success, and the shadow's nextStartedActivity holds the ACTION_VIEW
        // tel:911 intent it started.
        assertTrue(call.execute())
        val dial = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:911", dial.dataString)
    }
}
