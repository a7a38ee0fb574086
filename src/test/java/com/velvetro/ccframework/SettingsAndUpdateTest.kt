/*
 * Drives the full HostActivity against a local StubServer that runs for the whole class. It covers
 * the content update that downloads the newest released version into filesDir, offers a restart
 * and shows the new content afterwards, and the app carrying on with shipped content when the
 * server is down. It also covers the settings screens reached from the tile menu, including the
 * version picker that switches the content status and reloads, and the feedback email. start()
 * presets preferences and launches; restartOffer() polls until the current activity shows its
 * update dialog; restart() confirms it. After that, host is the recreated activity, because it
 * reads controller.get() on each access.
 */
package com.velvetro.ccframework

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.fragment.ACNotificationSettingsFragment
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.fragment.CCFragFeedback
import com.velvetro.ccframework.fragment.CCFragSelectVersion
import com.velvetro.ccframework.fragment.CCFragSettings
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragDisclaimer
import com.velvetro.stubserver.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The content update against the stand-in server, the settings screens and feedback, from the tile menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdateTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start(StubServer.DEFAULT_PORT)
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<HostActivity>
    /**
     * A getter rather than a stored value, so after a restart it returns whatever activity the
     * controller now holds.
     */
    private val host get() = controller.get()

    /** A start after the disclaimer was accepted and the onboarding seen. */
    private fun start() {
        signApp()
        // commit writes synchronously, so the flags are stored before the activity built on the
        // next line reads them.
        app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        // Runs work already posted to the main looper, such as fragment transactions from
        // start-up.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the update offers the restart, or [ms] pass (null). */
    private fun restartOffer(ms: Long = 30_000): MaterialDialog? {
        // Polls on wall-clock time with 20 ms sleeps, because idling only runs what is already
        // posted; results that arrive later are picked up on a following turn. With no offer in
        // time it returns null, which the tests use to check that no update happened.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            // This activity's offer: an update check of an earlier test's activity can still post its own.
            ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing && it.windowContext === host }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun restart(dialog: MaterialDialog) {
        // The title is checked first so that only the update dialog's positive button gets tapped.
        assertEquals(app.getString(R.string.alert_update_happened_title),
            dialog.view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString())
        // The positive button restarts the app, and idle lets the new activity come up before the
        // caller reads host.
        dialog.view.findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        idle()
    }

    /**
     * Walks the tree depth-first and keeps only TextViews that are actually shown, so text of
     * hidden or covered views is left out.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.isShown && v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * content_frame holds the screen fragment currently on top.
     */
    private fun top() = host.supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * The version file the update wrote to private storage; reading it throws if no download
     * happened.
     */
    private fun downloadedVer() = JSONObject(File(app.filesDir, "cc/en-US/ver.json").readText())

    /** Taps a small tile of the tile menu by its element title. */
    private fun tapTile(title: String) {
        val grid = (top() as CCFragTileMenu).requireView().findViewById<ExpandableHeightGridView>(R.id.gridview_social_media)
        // The grid position is matched to a title through section 1 of host.navMenu, so the
        // adapter must list that section's elements in the same order.
        val pos = (0 until grid.adapter.count).first { host.navMenu!!.sections!![1].elements!![it].title == title }
        // getChildAt(pos) needs the grid to have laid that child out already.
        grid.performItemClick(grid.getChildAt(pos), pos, grid.adapter.getItemId(pos))
        idle()
    }

    private fun tapRow(list: AdapterView<*>, text: String) {
        val pos = (0 until list.adapter.count).first { i ->
            list.adapter.getView(i, null, list as ViewGroup).findViewById<TextView>(R.id.text).text.startsWith(text) }
        // The click goes by position and item id, with no row view passed.
        list.performItemClick(null, pos, list.adapter.getItemId(pos))
        idle()
    }

    @Test
    fun updateDownloadsTheNewerVersionOffersRestartAndTheNewContentShowsAfterIt() {
        val shipped = JSONObject(app.assets.open("cc/en-US/ver.json").reader().readText()).getInt("id")
        start()
        // "Parent Advice" comes from the shipped content, shown before any update.
        assertTrue("Parent Advice" in texts(host.window.decorView))
        val before = host
        // The first start already finds a newer version on the server and offers the restart.
        restart(restartOffer()!!)

        // the newest published version on the server, unpacked into private storage
        val released = File("stubs/data/content/en-US").listFiles()!!.map { JSONObject(File(it, "ver.json").readText()) }
            .filter { it.getString("status") == "70_RELEASED" }.maxOf { it.getInt("id") }
        // Guards that the server really holds something newer, otherwise the download checks below
        // would prove nothing.
        assertTrue(released > shipped)
        assertEquals(released, downloadedVer().getInt("id"))
        assertTrue(File(app.filesDir, "cc/en-US/menu/1.json").exists())

        // After the restart, a different activity instance is on screen.
        assertNotEquals(before, host)
        val shown = texts(host.window.decorView)
        assertTrue("Parenting Tips" in shown)
        assertFalse("Parent Advice" in shown)
        // The version just downloaded is the newest, so no offer comes within 3 s.
        assertNull(restartOffer(3000))   // nothing newer now
    }

    @Test
    fun withTheServerOffTheAppGoesOnWithWhatItHas() {
        StubServer.stop()
        try {
            start()
            assertNull(restartOffer(3000))
            // A failed check leaves no cc/en-US folder in private storage, and the shipped content
            // stays on screen.
            assertFalse(File(app.filesDir, "cc/en-US").exists())
            assertTrue("Parent Advice" in texts(host.window.decorView))
        } finally {
            StubServer.start(StubServer.DEFAULT_PORT)
        }
    }

    @Test
    fun settingsOpensTheDisclaimerNotificationSettingsAndTheVersionPickerWhoseTapLoadsThatVersion() {
        start()
        restart(restartOffer()!!)   // the server's app lists all its versions
        tapTile("Settings")
        val rows = (top() as CCFragSettings).requireView().findViewById<AdapterView<*>>(R.id.list)

        // Each settings row is found by its title. The rows list captured once is used again after
        // every back press.
        tapRow(rows, app.getString(R.string.title_disclaimer))
        val page = (top() as CCFragDisclaimer).requireView().findViewById<WebView>(R.id.webview)
        // The disclaimer page renders its HTML through loadDataWithBaseURL, which the shadow
        // records.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("It is not a diagnosis"))
        host.onBackPressed()
        idle()

        tapRow(rows, app.getString(R.string.title_notification_settings))
        val switch = (top() as ACNotificationSettingsFragment).requireView().findViewById<View>(R.id.switch_widget)
        assertEquals("Important notices", (switch as TextView).text)
        switch.performClick()
        // Toggling the switch opens the system's app notification settings instead of changing
        // anything on this screen.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(host).nextStartedActivity.action)
        host.onBackPressed()
        idle()

        tapRow(rows, app.getString(R.string.title_versions))
        val versions = (top() as CCFragSelectVersion).requireView().findViewById<AdapterView<*>>(R.id.list)
        // Each version row maps to the first word of its label and whether its disclosure mark is
        // visible, the mark showing the chosen version.
        fun checked() = (0 until versions.adapter.count).map { i ->
            val row = versions.adapter.getView(i, null, versions as ViewGroup)
            row.findViewById<TextView>(R.id.text).text.split(" ")[0] to (row.findViewById<View>(R.id.disclosure).visibility == View.VISIBLE)
        }
        // Published is the one chosen on a first start.
        assertEquals(listOf("Published" to true, "Preview" to false, "QA" to false, "Edit" to false), checked())

        tapRow(versions, "Preview")
        assertEquals(listOf(false, true, false, false), checked().map { it.second })
        // Tapping Preview moves the mark and stores the status "50_CL_QA" under CCAPIVer.
        assertEquals("50_CL_QA", app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).getString("CCAPIVer", null))
        // The stored status drives the next update, which offers a restart again and brings
        // version 3 with that status, whose content includes "Medicines".
        restart(restartOffer()!!)
        assertEquals(listOf(3, "50_CL_QA"), downloadedVer().let { listOf(it.getInt("id"), it.getString("status")) })
        assertTrue("Medicines" in texts(host.window.decorView))
    }

    @Test
    fun feedbackSendsAnEmailToTheSupportAddressWithTheText() {
        start()
        tapTile("Feedback")
        val view = (top() as CCFragFeedback).requireView()
        view.findViewById<EditText>(R.id.feedback_edit).setText("The burns page helped a lot.\nThank you!")
        view.findViewById<View>(R.id.btn_send).performClick()

        // Send opens a chooser whose EXTRA_INTENT is an ACTION_SENDTO mailto intent.
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The expected address is read from app.json the way the app reads it, so it matches
        // whichever copy is present.
        val support = CCAPIDataApp(getFileJSON(app, "cc", "app.json")!!).support_email
        // The mailto URI carries the text percent-encoded, so it is decoded before matching. Each
        // line is checked separately because the text spans two lines.
        val mail = Uri.decode(email.dataString)
        assertTrue(mail, mail.startsWith("mailto:$support?"))
        assertTrue(mail, mail.contains("The burns page helped a lot."))
        assertTrue(mail, mail.contains("Thank you!"))
    }
}
