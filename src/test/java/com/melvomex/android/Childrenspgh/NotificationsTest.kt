/*
 * Drives the app's push-notification handling under Robolectric. Each test starts HostActivity
 * past the disclaimer and onboarding, then feeds it a message through FirebaseMessageSvc or
 * through launch extras. It then checks the in-memory list, the saved notifications.json, the
 * shown MaterialDialog and the intent that the dialog's positive button starts. The helpers share
 * the main looper: start and push both idle it so that posted UI work and dialogs are in place
 * before any assertion. Dialogs are always read through ShadowDialog's latest one, so each
 * open-now click acts on the dialog from the most recent push.
 */
package com.melvomex.android.Childrenspgh

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotificationAdapter
import com.velvetro.acframework.fragment.ACNotificationViewFragment
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * Runs main-looper tasks that fall due within the next 500 ms of virtual time, so delayed
     * posts such as dialog display or fragment transactions have run before the caller asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** A second start: the disclaimer was accepted and the onboarding seen, so the tile menu shows. */
    private fun start(intent: Intent? = null): HostActivity {
        signApp()
        // commit() writes synchronously, so both flags are stored before buildActivity runs the
        // lifecycle below.
        RuntimeEnvironment.getApplication().getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        // setup() drives the activity through create, start, post-create, resume and visible, with
        // the given intent, or none, as its starting intent.
        val host = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
        idle()
        return host
    }

    /** The platform hands a message to the app's messaging service. */
    private fun push(title: String, body: String, data: Map<String, String> = emptyMap()) {
        // A new service instance is built for every message, and onMessageReceived is called on it
        // directly with a notification that carries only a title and a body, its other three
        // fields null.
        Robolectric.buildService(FirebaseMessageSvc::class.java).create().get()
            .onMessageReceived(RemoteMessage(RemoteMessage.Notification(title, body, null, null, null), HashMap(data)))
        // A brief wall-clock pause before idling means that consecutive pushes happen at distinct
        // real times.
        Thread.sleep(5)
        idle()
    }

    /**
     * If the latest dialog is not a MaterialDialog, the cast throws and the calling test fails.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun openNow() = dialog().view.findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()

    /**
     * Returns the title and then the message, read from the dialog's own views, in the order the
     * tests assert them.
     */
    private fun text(d: MaterialDialog) =
        listOf(com.afollestad.materialdialogs.R.id.md_text_title, com.afollestad.materialdialogs.R.id.md_text_message)
            .map { d.view.findViewById<TextView>(it).text.toString() }

    @Test
    fun messageReceivedWhileOpenIsStoredAndShownAndOpenNowRunsItsUrlOrAction() {
        val host = start()
        push("Flu shots", "Clinics open Saturday", mapOf("url" to "https://localhost/flu"))
        assertEquals("Flu shots", host.notificationList.get(0).title)
        // Reads the first entry of the list array in the JSON file under filesDir, so persistence
        // is checked separately from the in-memory list.
        val saved = JSONObject(File(host.filesDir, "notifications.json").readText()).getJSONArray("list").getJSONObject(0)
        assertEquals(listOf("Flu shots", "https://localhost/flu"), listOf(saved.getString("title"), saved.getString("url")))
        assertEquals(listOf("Flu shots", "Clinics open Saturday"), text(dialog()))
        openNow()
        assertEquals("https://localhost/flu", shadowOf(host).nextStartedActivity.dataString)

        // A message with only an action: the acaction dial URI is expected to start an intent
        // whose data is a tel: URI with the same digits.
        push("Call us", "The nurse line is open", mapOf("action" to "acaction://dial?phone=4125551234"))
        openNow()
        assertEquals("tel:4125551234", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun inboxBadgeCountsUnviewedAndTheInboxListsNewestFirstAndClearsIt() {
        val host = start()
        push("Older", "First note")
        push("Newer", "Second note", mapOf("url" to "https://localhost/new"))
        // Both pushes showed a dialog, and dismissing every shown one leaves the host's own views
        // to assert on.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        val badge = host.findViewById<TextView>(R.id.left_badge)
        // Two pushes with no visit to the inbox are expected to give a badge of 2.
        assertEquals("2", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)

        host.findViewById<TextView>(R.id.left_nav_icon).performClick()
        idle()
        val inbox = host.supportFragmentManager.fragments.filterIsInstance<ACNotificationViewFragment>().single()
        val list = inbox.requireView().findViewById<ListView>(R.id.list)
        // Rows are built straight from the adapter rather than taken from laid-out children, so
        // every item is checked whatever the ListView has laid out.
        val rows = (0 until list.adapter.count).map { (list.adapter as ACNotificationAdapter).getView(it, null, list) }
        assertEquals(listOf("Newer", "Older"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("1 minute ago", rows[0].findViewById<TextView>(R.id.time).text.toString())
        // Opening the inbox alone must mark every stored message viewed, since no row has been
        // clicked yet.
        assertEquals(0, host.notificationList.getUnviewedSize())
        // Row 0 is the newer message, so clicking it must start its URL.
        list.performItemClick(rows[0], 0, 0)
        assertEquals("https://localhost/new", shadowOf(host).nextStartedActivity.dataString)

        // Going back must leave a resumed tile menu, and the badge then shows empty text rather
        // than 0.
        host.onBackPressed()
        idle()
        assertTrue(host.supportFragmentManager.fragments.any { it is CCFragTileMenu && it.isResumed })
        assertEquals("", badge.text.toString())
    }

    @Test
    fun launchWithTheMessageExtrasIsHandledLikeAReceivedMessage() {
        // LaunchActivity hands the tapped message's extras on to HostActivity unchanged.
        val host = start(Intent().putExtra("title", "Holiday hours").putExtra("message", "Closed Monday")
            .putExtra("url", "https://localhost/hours"))
        // No push is sent here, yet the title, message and url extras alone must give a stored
        // entry and the same dialog as a received message.
        assertEquals("Holiday hours", host.notificationList.get(0).title)
        assertEquals(listOf("Holiday hours", "Closed Monday"), text(dialog()))
        openNow()
        assertEquals("https://localhost/hours", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun subscribeToTopicActionSubscribesThroughTheHost() {
        val host = start()
        // The type field selects the subclass action and resource carries the topic name.
        val action = CCAction(host).apply { fromJSON(JSONObject("""{"type":"ccSubscribeToTopic","resource":"flu-season"}""")) }
        assertTrue(action.subclassAction.execute())
        assertTrue("flu-season" in FirebaseMessaging.getInstance().topics)
        // Besides the topic set, a FirebaseAnalytics log line for the subscribe_to_topic event
        // must name the topic.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("event subscribe_to_topic") && "flu-season" in it.msg })
    }
}
