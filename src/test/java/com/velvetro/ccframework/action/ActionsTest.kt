/*
 * Runs each content action type on a fully started HostActivity and checks what it does. Action
 * JSON is wrapped in a CCAPIElement and turned into an action the way menus do. The test then
 * executes it and checks the fragments added, the intents handed to other apps, the dialogs shown
 * and the topics subscribed. The helpers chain: run executes and idles; intent and viewed add the
 * started intent; shown, dialog and tap read fragments and alerts. The host is built lazily once
 * per test, and the main looper is idled after every run so that posted transactions and dialogs
 * are visible to the assertions.
 */
package com.velvetro.ccframework.action

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.acframework.R
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.fragment.ACBaseFragment.NavMode
import com.velvetro.acframework.fragment.ACShareSheet
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragButtonMenu
import com.velvetro.ccframework.fragment.mustache.CCMustacheFragment
import com.velvetro.ccframework.fragment.symptomchecker.CCFragFirstAid
import com.velvetro.ccframework.util.SelectedContact
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Each action type built from content JSON as the app builds it, run on the started app. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    /**
     * signApp runs before the activity is built; setup drives its lifecycle and idle lets start-up
     * transactions settle before any action runs.
     */
    private val host: HostActivity by lazy { signApp(); Robolectric.buildActivity(HostActivity::class.java).setup().get().also { idle() } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A content element's action: CCAPIElement.makeCCAction, then its subclass, as menus and pages run it. */
    private fun action(json: String) = CCAPIElement().apply { fromJSON(JSONObject("""{"title": "Row", "action": $json}""")) }
        .makeCCAction(host).getSubclassAction()

    /**
     * Idling after execute lets fragment transactions and dialogs posted by the action take
     * effect.
     */
    private fun run(json: String) = action(json).execute().also { idle() }

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next one or null;
     * assertNull(started()) therefore means nothing further was started.
     */
    private fun started(): Intent? = shadowOf(host).nextStartedActivity

    /** Runs the action, which must report success, and gives the intent it handed to another app. */
    private fun intent(json: String): Intent = assertTrue(json, run(json)).let { started()!! }

    private fun viewed(json: String): String? = intent(json).also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString

    /**
     * Only fragments still added count; ones on their way out of the manager's list are filtered
     * off.
     */
    private inline fun <reified T> shown() = host.supportFragmentManager.fragments.filter { it.isAdded }.filterIsInstance<T>()

    /**
     * Flattens the view tree depth-first, root first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View) = views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * The cast fails if there is no dialog or the latest one is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun Dialog.texts() = texts(window!!.decorView)

    /**
     * single() fails when no shown TextView, or more than one, carries the label, so each label
     * tapped must be unique in the dialog.
     */
    private fun Dialog.tap(text: String) = views(window!!.decorView).single { it is TextView && it.isShown && it.text.toString() == text }.performClick()

    @Test
    fun showViewPushesPresentsAndReplacesTheRoot_selectedClinicCardOnlyWhenChosen() {
        // Push adds CCFragContact in PUSH mode and keeps the action it was shown with.
        assertTrue(run("""{"type": "showView", "view": "CCContact", "resource": "1", "template": "1", "title": "Main Hospital", "mode": "push"}"""))
        val card = shown<CCFragContact>().single()
        assertEquals(NavMode.PUSH, card.navMode)
        assertEquals("Main Hospital", card.showViewAction!!.title)
        // The back stack depth is recorded so the present step can be measured against it.
        val depth = host.supportFragmentManager.backStackEntryCount

        assertTrue(run("""{"type": "showView", "view": "CCWebview", "template": "1", "title": "About Us", "mode": "present"}"""))
        assertEquals(NavMode.PRESENT, shown<CCMustacheFragment>().single().navMode)
        assertTrue(card.isAdded)
        // Present stacks the page on top with one more back stack entry and leaves the pushed card
        // in place.
        assertEquals(depth + 1, host.supportFragmentManager.backStackEntryCount)

        assertTrue(run("""{"type": "showView", "view": "CCButtonMenu", "resource": "3", "title": "More Resources", "mode": "root"}"""))
        assertEquals(NavMode.ROOT, shown<CCFragButtonMenu>().single().navMode)
        assertTrue(shown<CCFragContact>().isEmpty() && shown<CCMustacheFragment>().isEmpty())
        // Root clears the back stack and removes both earlier screens.
        assertEquals(0, host.supportFragmentManager.backStackEntryCount)

        // showSelContact: a triage option only once a clinic is chosen, then it shows that clinic's card.
        val options = host.apiContentProvider!!.getApiTriageOptions().single { it.level == 90 }.elements!!
        // filterTriageOptions drops the selected-contact option while no contact is stored, so the
        // list starts empty.
        fun selContact() = host.filterTriageOptions(options, host.encounter).map { it.makeCCAction(host).getSubclassAction() }
            .filterIsInstance<CCShowSelectedContactAction>()
        assertTrue(selContact().isEmpty())
        // Once contact "2" is stored with the label "Our clinic", the option appears, and its card
        // shows that label and contact 2's title from the provider.
        host.ccPrefsHelper!!.setSelectedContact(SelectedContact("2", "1", "Our clinic"))
        assertTrue(selContact().single().execute())
        idle()
        val fav = shown<CCFragContact>().single()
        assertEquals("Our clinic", fav.viewModel!!.label)
        assertEquals(host.apiContentProvider!!.getApiContact("2")!!.title, fav.viewModel!!.title)

        // A page asked for before content has its template shows it once a content update brings it.
        fun page() = run("""{"type": "showView", "view": "CCWebview", "template": "9", "title": "Fluoride", "mode": "root"}""")
            .let { views(shown<CCMustacheFragment>().single().requireView()).filterIsInstance<WebView>().single() }
        // The first call runs while mustache/9.json does not exist yet.
        page()
        // Template 9 is written under the working locale's folder in private storage; the next
        // page() reads it with no restart.
        File(host.filesDir, "cc/${host.workingAppLocale!!.ccapi_locale}/mustache/9.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"title": "Fluoride", "style": "", "body": "Fluoride varnish protects teeth."}""")
        assertTrue("Fluoride varnish" in shadowOf(page()).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun intentActionsAndPageLinksHandTheirIntentToAnotherApp() {
        assertEquals("https://www.example.org/", viewed("""{"type": "openURL", "url": "https://www.example.org/"}"""))
        assertEquals("tel:412-555-0100", viewed("""{"type": "dial", "phone": "412-555-0100"}"""))
        assertEquals("tel:911", viewed("""{"type": "call911"}"""))
        // callPoisonControl needs no phone field; the number it dials comes with the action.
        assertEquals("tel:18002221222", viewed("""{"type": "callPoisonControl"}"""))

        val sms = intent("""{"type": "sendSMS", "recipient": "4125550100", "message": "On our way"}""")
        assertEquals("sms:4125550100", sms.dataString)
        // The recipient goes into the sms: URI and the text into the "sms_body" extra.
        assertEquals("On our way", sms.getStringExtra("sms_body"))

        // sendEmail and share both wrap their intent in a chooser; chosen() unwraps EXTRA_INTENT.
        fun chosen(json: String): Intent = intent(json).also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val mail = chosen("""{"type": "sendEmail", "toRecipients": "help@example.org", "subject": "Hello there", "message": "<b>Thanks</b>"}""")
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The subject is percent-encoded (a space becomes %20), and the HTML message is reduced to
        // text: "<b>Thanks</b>" becomes "Thanks".
        assertEquals("mailto:help@example.org?subject=Hello%20there&body=Thanks", mail.dataString)
        val share = chosen("""{"type": "share", "subject": "Fever tips", "message": "Read this"}""")
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Fever tips" to "Read this", share.getStringExtra(Intent.EXTRA_SUBJECT) to share.getStringExtra(Intent.EXTRA_TEXT))

        // Maps: an address, or coordinates with a title; a query, or a contact's address or map URL.
        assertEquals("geo:0,0?q=100 Hillside Avenue, Millbrook, PA", viewed("""{"type": "showMap", "address": "100 Hillside Avenue, Millbrook, PA"}"""))
        // With coordinates, the URI starts with them and the title as query; only that start is
        // checked.
        assertTrue(viewed("""{"type": "showMap", "lat": "40.45", "lon": "-79.95", "title": "Main Hospital"}""")!!.startsWith("geo:40.45,-79.95?q=Main Hospital"))
        assertEquals("geo:0,0?q=pharmacy", viewed("""{"type": "ccShowMap", "query": "pharmacy"}"""))
        // A contact resource builds the URI from that contact's coordinates, written with four
        // decimals, and its address.
        assertEquals("geo:40.4500,-79.9500?q=100 Hillside Avenue Millbrook, PA 15200", viewed("""{"type": "ccShowMap", "resource": "1"}"""))
        // Contact 9 exists only in private storage and has a custom_map_url, which is used as it
        // stands instead of coordinates.
        File(host.filesDir, "cc/${host.workingAppLocale!!.ccapi_locale}/contact/9.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"title": "Riverside Clinic", "custom_map_url": "geo:40.44,-79.99?q=Riverside Clinic"}""")
        assertEquals("geo:40.44,-79.99?q=Riverside Clinic", viewed("""{"type": "ccShowMap", "resource": "9"}"""))

        // appLink: the installed app, else its url, else the store page.
        val reader = ComponentName("org.example.reader", "org.example.reader.Main")
        // Registering a launcher activity makes the package manager report org.example.reader as
        // installed, so appLink starts it by component.
        shadowOf(host.packageManager).addActivityIfNotPresent(reader)
        shadowOf(host.packageManager).addIntentFilterForActivity(reader, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals("org.example.reader", intent("""{"type": "appLink", "androidPackageName": "org.example.reader", "url": "https://www.example.org/app"}""").component!!.packageName)
        assertEquals("https://www.example.org/app", viewed("""{"type": "appLink", "androidPackageName": "org.example.absent", "url": "https://www.example.org/app"}"""))
        assertEquals("market://details?id=org.example.absent", viewed("""{"type": "appLink", "androidPackageName": "org.example.absent"}"""))

        // tel:, mailto: and acaction links on a content page.
        run("""{"type": "showView", "view": "CCWebview", "template": "1", "title": "About Us", "mode": "push"}""")
        val web = views(shown<CCMustacheFragment>().single().requireView()).filterIsInstance<WebView>().single()
        // link() calls shouldOverrideUrlLoading itself, requires it to report the link as handled,
        // and returns the intent that was started.
        fun link(url: String, page: WebView = web): Intent = assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)).let { started()!! }
        assertEquals("tel:412-555-0100", link("tel:412-555-0100").dataString)
        // A bare mailto: still goes through the chooser, with empty subject and body.
        assertEquals("mailto:info@example.org?subject=&body=", link("mailto:info@example.org").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertEquals("tel:911", link("acaction://call911").dataString)
        // A parameter with no '=' is tolerated, and phone is still parsed.
        assertEquals("tel:412-555-0100", link("acaction://dial?phone=412-555-0100&confirm").dataString)   // a bare flag
        // The page's own links to CC actions: About Us subscribes to a topic, a Health Library article shares itself.
        fun pageLink(web: WebView, type: String) = Regex("href='(acaction://$type[^']*)'").find(shadowOf(web).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, pageLink(web, "ccSubscribeToTopic")))
        // The subscription is checked through the topic set read from FirebaseMessaging.
        assertTrue("health_news" in FirebaseMessaging.getInstance().topics)
        run("""{"type": "showView", "view": "CCWebview", "template": "4", "title": "Car Seat Safety", "mode": "push"}""")
        // last() because the push leaves About Us below the article.
        val article = views(shown<CCMustacheFragment>().last().requireView()).filterIsInstance<WebView>().single()
        // The article's share link carries the page title as subject and text beginning with the
        // article body.
        val articleShare = link(pageLink(article, "share"), article).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Car Seat Safety", articleShare.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(articleShare.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Keep children rear-facing"))
    }

    @Test
    fun alertsShowTheirTextAndEachButtonRunsItsOwnAction_shareSheetRunsAMethod() {
        assertTrue(run("""{"type": "acShowAlert", "title": "Clinic closed", "message": "The clinic is closed today.", "cancel_button_title": "OK",
            "buttons": [{"layout": {"title": "Call the clinic"}, "action": {"type": "dial", "phone": "4125550100"}}]}"""))
        val ac = dialog()
        // The alert shows its title, message, each button label and the cancel label.
        assertTrue(ac.texts().containsAll(listOf("Clinic closed", "The clinic is closed today.", "Call the clinic", "OK")))
        // Tapping a button runs that button's dial action.
        ac.tap("Call the clinic")
        assertEquals("tel:4125550100", started()!!.dataString)

        // The same alert from a notification's acaction link.
        assertTrue(ACAction(host).apply { fromURLString("acaction://acShowAlert?title=Flu%20shots&message=Flu%20shots%20are%20here") }.subclassAction.execute())
        assertTrue(dialog().texts().containsAll(listOf("Flu shots", "Flu shots are here")))

        // ccShowAlert: the content's alert 2 with two buttons, each running only its own action.
        fun poisonHelp() = run("""{"type": "ccShowAlert", "resource": "2"}""").let { dialog() }
        assertTrue(poisonHelp().texts().containsAll(listOf("Poison Help", "First Aid Guide", "Call Poison Control", "Cancel")))
        // Call Poison Control only dials; no first-aid screen is added.
        dialog().tap("Call Poison Control")
        idle()
        assertEquals("tel:18002221222", started()!!.dataString)
        assertTrue(shown<CCFragFirstAid>().isEmpty())
        poisonHelp().tap("First Aid Guide")
        idle()
        // First Aid Guide starts no intent and adds exactly one CCFragFirstAid.
        assertNull(started())
        assertEquals(1, shown<CCFragFirstAid>().size)

        // shareApplication: the share sheet, whose buttons run their methods.
        assertTrue(run("""{"type": "shareApplication", "shareMethods": [{"layout": {"title": "Text Message"}, "action": {"type": "sendSMS", "message": "Try this app"}}]}"""))
        // The share sheet is added under the tag "shareApplication", and button_1 carries the
        // first method's title.
        val sheet = host.supportFragmentManager.findFragmentByTag("shareApplication") as ACShareSheet
        val button = sheet.requireView().findViewById<TextView>(R.id.button_1)
        assertEquals("Text Message", button.text.toString())
        button.performClick()
        // A sendSMS without a recipient still starts an intent carrying its message.
        assertEquals("Try this app", started()!!.getStringExtra("sms_body"))
    }

    @Test
    fun nothingAndUnknownTypesDoNothing_unknownOnlyLogs() {
        // A snapshot of the fragments, to show later that the unknown action changed nothing.
        val before = host.supportFragmentManager.fragments.toList()
        val nothing = CCAPIElement().apply { fromJSON(JSONObject("""{"title": "Just a label"}""")) }.makeCCAction(host).getSubclassAction()
        // An element without an action yields CCNothingAction, whose execute reports success.
        assertTrue(nothing is CCNothingAction && nothing.execute())
        assertTrue(action("""{"type": "nothing"}""") is CCNothingAction)

        val unknown = action("""{"type": "openTheFridge", "shelf": "2"}""")
        // An unknown type reports failure and only logs under the ACAction tag with its type name:
        // no intent, fragment change or dialog follows.
        assertFalse(unknown.execute())
        idle()
        assertTrue(ShadowLog.getLogsForTag("ACAction").any { it.msg == "Override execute() in the action: openTheFridge" })
        assertNull(started())
        assertEquals(before, host.supportFragmentManager.fragments.toList())
        // No dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
