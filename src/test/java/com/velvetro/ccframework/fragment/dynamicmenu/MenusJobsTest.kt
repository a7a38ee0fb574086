/*
 * Robolectric tests that start the host activity and tap through the tile menu into its menus,
 * contact cards, content pages, alerts, app onboarding, ExpressCare and the navigation bar. start
 * writes the disclaimer flag, and optionally the first-launch flag, before building the activity.
 * Helpers walk view trees to collect visible texts, find list rows by their element's title, and
 * click dialog texts. Every action is followed by idling the main looper. Results are read from
 * the top fragment, from the shown dialogs and from the intents the activity started. One test
 * also starts a local stub server and always stops it in a finally block.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.melvomex.android.Childrenspgh.view.ExpressCareFragmentHack
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.fragment.ACShareSheet
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.mustache.CCMustacheFragment
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingFragment
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingPageFragment
import com.velvetro.ccframework.fragment.symptomchecker.CCFragFirstAid
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.util.SelectedContact
import com.velvetro.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Menus, cards, content pages, alerts, app onboarding, ExpressCare and navigation, tapped through from the tile menu. */
@RunWith(RobolectricTestRunner::class)
class MenusJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: HostActivity

    /** The disclaimer accepted; [firstLaunch] leaves the first-launch flag unset. */
    private fun start(firstLaunch: Boolean = false) {
        // The disclaimer is always marked accepted; the first-launch flag is written only when
        // firstLaunch is false, so a true value leaves the app to show its onboarding.
        val prefs = app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit().putBoolean("Disclaimer", true)
        if (!firstLaunch) prefs.putBoolean("FirstLaunch", false)
        prefs.commit()
        signApp()
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The fragment in the content frame; the non-null assertion fails the test at once if there is
     * none.
     */
    private fun top() = host.supportFragmentManager.findFragmentById(R.id.content_frame)!!
    /**
     * Each call takes the next started intent from the shadow's queue, so a second call returns
     * the following intent or null.
     */
    private fun started(): Intent? = shadowOf(host).nextStartedActivity
    /**
     * Only fragments still added to the manager count, so removed ones drop out of the result.
     */
    private inline fun <reified T> shown() = host.supportFragmentManager.fragments.filter { it.isAdded }.filterIsInstance<T>()

    /**
     * Flattens a view tree depth first, the view itself before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /** The texts of the visible views under [v], attached or not. */
    private fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else
        ((v as? TextView)?.let { listOf(it.text.toString()) } ?: emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /** The list or grid [id] of the top screen, and each of its rows as drawn. */
    private fun list(id: Int = R.id.list) = top().requireView().findViewById<AdapterView<*>>(id)
    /**
     * Rows are built fresh from the adapter because the list is not laid out in the test.
     */
    private fun rows(id: Int = R.id.list) = list(id).let { l -> (0 until l.adapter.count).map { l.adapter.getView(it, null, l) } }
    /**
     * Rows whose item is not an element, such as headers and footers, are left out, and each
     * remaining row is keyed by its element's title.
     */
    private fun elementRows() = list().let { l -> (0 until l.adapter.count).mapNotNull { i -> (l.adapter.getItem(i) as? CCAPIElement)?.let { it.title to l.adapter.getView(i, null, l) } }.toMap() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps the row of the element titled [title]. */
    private fun tap(title: String, id: Int = R.id.list) {
        val l = list(id)
        // first throws if no element has the title, which fails the test with the missing row; the
        // view passed to the click is null, since only the position is used.
        l.performItemClick(null, (0 until l.adapter.count).first { (l.adapter.getItem(it) as? CCAPIElement)?.title == title }, 0)
        idle()
    }

    /** The latest dialog, not counting the restart offer that the content update can make meanwhile. */
    private fun dialog() = ShadowDialog.getShownDialogs().last { app.getString(R.string.alert_update_happened_title) !in it.texts() }
    /**
     * Only texts that are shown count, so hidden views inside the dialog are ignored.
     */
    private fun Dialog.texts() = views(window!!.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    /**
     * single fails if no shown text or more than one matches, so button labels must be unique in
     * the dialog.
     */
    private fun Dialog.tap(text: String) { views(window!!.decorView).single { it is TextView && it.isShown && it.text.toString() == text }.performClick(); idle() }
    private fun back() { host.onBackPressed(); idle() }
    /**
     * The toolbar's back icon, as distinct from the device back used by back.
     */
    private fun navBack() { host.findViewById<View>(R.id.left_nav_icon).performClick(); idle() }

    @Test
    fun tilesRunTheirActions_emergencyTileShowsItsAlertWithButtonsAndCancel() {
        start()
        // The tile grid is named because the tile menu holds more than one grid.
        tap("First Aid", R.id.gridview_main_menu)
        assertEquals("First Aid", (top() as CCFragFirstAid).title)
        back()
        tap("More Resources", R.id.gridview_social_media)
        // The button menu keeps the action that opened it, whose resource is checked.
        assertEquals("3", (top() as CCFragButtonMenu).showViewAction!!.resource)
        back()

        tap("Emergency", R.id.gridview_main_menu)
        // The emergency tile shows an alert over the tile menu without changing the top screen.
        assertTrue(top() is CCFragTileMenu)
        // The first two texts of the alert are its title and message.
        assertEquals(listOf("Is this an emergency?", "If your child is not breathing, is unconscious, has a seizure that will not stop or is badly hurt, call 911 now."),
            dialog().texts().take(2))
        assertTrue(dialog().texts().containsAll(listOf("Call 911", "Not an emergency")))
        dialog().tap("Call 911")
        assertEquals("tel:911", started()!!.dataString)
        tap("Emergency", R.id.gridview_main_menu)
        dialog().tap("Not an emergency")
        // Dismissing the alert starts nothing.
        assertFalse(dialog().isShowing)
        assertNull(started())

        // An acShowAlert with two buttons shows both, each running only its own action.
        fun twoButtons() = ACAction(host).apply { fromJSON(JSONObject("""{"type": "acShowAlert", "title": "Get help", "buttons": [
            {"layout": {"title": "Call 911"}, "action": {"type": "dial", "phone": "911"}},
            {"layout": {"title": "Call the Nurse Line"}, "action": {"type": "dial", "phone": "412-555-0199"}}]}""")) }.subclassAction.execute().also { idle() }
        twoButtons(); dialog().tap("Call 911")
        assertEquals("tel:911", started()!!.dataString)
        twoButtons(); dialog().tap("Call the Nurse Line")
        assertEquals("tel:412-555-0199", started()!!.dataString)
        // Each button started exactly one intent, so the queue is now empty.
        assertNull(started())
    }

    @Test
    fun listMenuShowsSectionsHeadersAndFootersAndRowsRunTheirActions() {
        start()
        tap("More Resources", R.id.gridview_social_media)
        tap("Health Library")
        val rows = rows().map { texts(it) }
        // The first row is a section header; the adapter reports it as not enabled, so it cannot
        // be tapped.
        assertEquals(listOf("Safety"), rows[0])
        // Texts of one character or none are dropped so only the title and subtitle are compared.
        assertEquals(listOf("Car Seat Safety", "Choosing and fitting the right seat"), rows[1].filter { it.length > 1 })
        assertEquals(listOf("Get Help"), rows[3])
        // The list ends with a footer row.
        assertEquals(listOf("If you think your child needs emergency care, call 911."), rows.last())
        assertFalse((list().adapter as ListAdapter).isEnabled(0))
        tap("Call the Nurse Line")
        assertEquals("tel:412-555-0199", started()!!.dataString)
        tap("Car Seat Safety")
        // A content row opens a template page with the element's title.
        assertEquals("Car Seat Safety", (top() as CCMustacheFragment).title)
    }

    @Test
    fun selectableMenuMarksTheFavourite_tileSelectorOpensItsCardWhoseStarRemovesIt() {
        start()
        top().requireView().findViewById<View>(R.id.btn_selectable).performClick()
        idle()
        tap("Lakeview Family Pediatrics")
        // On the card, the star in the toolbar's right slot asks for confirmation, accepted by
        // Select.
        host.findViewById<View>(R.id.right_nav).performClick()
        dialog().tap("Select")
        back()
        // Builds the expected star glyph from the icon name in the string resource, using icon set
        // 2001.
        val star = { name: Int -> host.getIcon(2001, host.getString(name)) }
        val marks = elementRows().mapValues { it.value.text(R.id.image) }
        assertEquals(star(R.string.icon_favorite_selected), marks["Lakeview Family Pediatrics"])
        // Every other contact in the list keeps the unselected star.
        assertEquals(setOf(star(R.string.icon_favorite_unselected)), setOf(marks["Riverside Pediatrics"], marks["Hilltop Children's Clinic"]))
        assertTrue(host.ccPrefsHelper!!.isSelectedContact(SelectedContact("4", "1", null)))

        back()
        // The tile menu's selectable button now shows the chosen contact, and tapping it opens
        // that contact's card directly.
        assertEquals("Lakeview Family Pediatrics", top().requireView().text(R.id.btn_selectable_text))
        top().requireView().findViewById<View>(R.id.btn_selectable).performClick()
        idle()
        val card = top() as CCFragContact
        assertEquals("Lakeview Family Pediatrics", card.model!!.title)
        // The card's toolbar star shows the selected glyph while this contact is the chosen one.
        assertEquals(star(R.string.icon_favorite_selected), host.window.decorView.text(R.id.right_nav))
        host.findViewById<View>(R.id.right_nav).performClick()
        // Remove clears the selection, and the star switches back to unselected at once.
        dialog().tap("Remove")
        assertFalse(host.ccPrefsHelper!!.hasSelectedContact())
        assertEquals(star(R.string.icon_favorite_unselected), host.window.decorView.text(R.id.right_nav))
    }

    @Test
    fun buttonAndImageButtonMenusRunTheirButtonsActions() {
        start()
        tap("More Resources", R.id.gridview_social_media)
        // Each row's texts, keeping only those longer than one character.
        val rows = rows().map { texts(it).filter { t -> t.length > 1 } }
        assertEquals(listOf("Helpful Resources"), rows.first())
        assertEquals(listOf("Poison Help", "Poison control is open 24 hours a day"), rows[2])
        assertEquals(listOf("Call 911 for any emergency."), rows.last())
        tap("Visit Our Website")
        assertEquals("https://www.example.org/", started()!!.dataString)
        tap("Privacy Policy")
        assertEquals("Privacy Policy", (top() as CCMustacheFragment).title)
        back()
        // Two backs leave the content page and the button menu to return to the tile menu.
        back()

        tap("Our Services", R.id.gridview_social_media)
        // The first row is dropped before the images are read; each remaining image button row
        // must have a drawable loaded.
        val images = rows().drop(1).map { it.findViewById<ImageView>(R.id.row_img_btn_img).drawable }
        assertTrue(images.size == 2 && images.all { it != null })
        tap("Emergency Care")
        assertEquals("Emergency Care", (top() as CCMustacheFragment).title)
        back()
        tap("ExpressCare")
        // The ExpressCare button opens that screen.
        assertTrue(top() is ExpressCareFragmentHack)
    }

    @Test
    fun contactCardShowsItsTemplateFieldsAndItsButtonsCallMapOpenTheWebAndMail() {
        start()
        tap("Main Hospital", R.id.gridview_social_media)
        val card = top().requireView()
        assertEquals("Children's Health Center", card.text(R.id.contact_title))
        // Each field row's visible texts, label first and value second.
        val fields = card.findViewById<ViewGroup>(R.id.contact_fields).let { g -> (0 until g.childCount).map { texts(g.getChildAt(it)) } }
        assertEquals(listOf("Address", "100 Hillside Avenue, Millbrook, PA 15200"), fields[0])
        assertEquals(listOf("Phone", "412-555-0100"), fields[1])
        assertEquals(listOf("Call 412-555-0100", "Directions", "Website", "Email"),
            rows(R.id.contact_buttons).map { it.text(R.id.row_btn_text) })

        // Taps a button on the card and returns the intent it started; the non-null assertion
        // fails if it started nothing.
        fun button(title: String): Intent = tap(title, R.id.contact_buttons).let { started()!! }
        assertEquals("tel:412-555-0100", button("Call 412-555-0100").dataString)
        // Directions builds a geo URI from the card's coordinates, with the address as the query.
        assertEquals("geo:40.4500,-79.9500?q=100 Hillside Avenue Millbrook, PA 15200", button("Directions").dataString)
        assertEquals("https://www.example.org/", button("Website").dataString)
        // The email button starts a chooser, so the mailto URI is read from the intent wrapped in
        // its EXTRA_INTENT.
        assertEquals("mailto:info@example.org?subject=Question%20for%20Children's%20Health%20Center&body=",
            button("Email").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun contentPageIsTheMasterTemplateWithItsStyleAndBody_andItsLinksRun() {
        start()
        tap("About Us", R.id.gridview_social_media)
        assertEquals("About Us", host.window.decorView.text(R.id.center_nav))
        val web = views(top().requireView()).filterIsInstance<WebView>().single()
        // The HTML the page passed to loadDataWithBaseURL, captured by the WebView's shadow.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // The page is checked for the doctype, a style rule and the body heading.
        assertTrue(html.startsWith("<!DOCTYPE html>") && "<style>h1{color:#1565C0" in html && "<h1>About Children's Health</h1>" in html)
        // Maps each link's text to its href, reading single-quoted hrefs up to the first tag after
        // the text.
        val links = Regex("href='([^']*)'[^>]*>([^<]*)<").findAll(html).associate { it.groupValues[2] to it.groupValues[1] }
        // Hands the link to the page's WebViewClient and expects it to return true, meaning the
        // app handles the link itself.
        fun follow(text: String) = assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, links.getValue(text))).also { idle() }

        follow("Is this an emergency?")
        assertEquals("Is this an emergency?", dialog().texts().first())
        dialog().tap("Not an emergency")
        follow("www.example.org")
        // A web link opens outside the app with a view intent.
        assertEquals(Intent.ACTION_VIEW to "https://www.example.org/", started()!!.let { it.action to it.dataString })
        follow("First Aid")
        // A link to an app screen replaces the content page.
        assertTrue(top() is CCFragFirstAid)
    }

    @Test
    fun appOnboardingOnFirstLaunchAndFromTheTutorialButton_swipeGoesToTheNextPageAndCloseCloses() {
        start(firstLaunch = true)
        // Pages are kept as fragments, so the one whose view is shown is the current page.
        fun page() = shown<CCAppOnboardingPageFragment>().map { it.requireView() }.single { it.isShown }
        fun title() = page().text(R.id.title_text)
        fun swipeLeft() {
            val overlay = shown<CCAppOnboardingFragment>().single().requireView().findViewById<View>(R.id.page_overlay)
            // Sends a touch down at x 300 and up at x 100, both at y 200, a leftward drag of 200
            // pixels on the page overlay.
            for ((a, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_UP to 100f)) overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 200f, 0))
            idle()
        }
        // The onboarding is shown over the tile menu, which stays added beneath it.
        assertTrue(shown<CCFragTileMenu>().isNotEmpty())
        assertEquals("Welcome", title())
        assertTrue(page().findViewById<ImageView>(R.id.screen_shot).drawable != null)
        swipeLeft()
        assertEquals("Check symptoms", title())
        // Two more swipes reach the fourth page.
        swipeLeft()
        swipeLeft()
        assertEquals("Find care near you", title())
        shown<CCAppOnboardingFragment>().single().requireView().findViewById<View>(R.id.close).performClick()
        idle()
        assertTrue(shown<CCAppOnboardingFragment>().isEmpty())
        // Closing the onboarding removes it and leaves the tile menu on top and resumed.
        assertTrue(top() is CCFragTileMenu && top().isResumed)

        // On the tile menu the right toolbar button reopens the onboarding at its first page, and
        // device back closes it.
        host.findViewById<View>(R.id.right_nav).performClick()
        idle()
        assertEquals("Welcome", title())
        back()
        assertTrue(shown<CCAppOnboardingFragment>().isEmpty())
    }

    @Test
    fun expressCareShowsDistanceAndWaitTimeFromTheDirectory() {
        start()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A fixed last-known GPS location is set, and the location permissions are granted, so the
        // screen can compute distances.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 40.44; longitude = -79.96; time = 1 })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The server start is retried every 2 seconds for up to 60 seconds, then the last
        // exception is rethrown.
        val end = System.currentTimeMillis() + 60_000
        while (true) try { StubServer.start(StubServer.DEFAULT_PORT); break } catch (e: Exception) {
            if (System.currentTimeMillis() > end) throw e; Thread.sleep(2000) }
        try {
            tap("ExpressCare", R.id.gridview_main_menu)
            assertTrue(top() is ExpressCareFragmentHack)
            fun subtitles() = elementRows().mapValues { it.value.text(R.id.sub_text) }
            // Polls until every row's subtitle begins with Distance, idling between tries, for up
            // to 30 seconds past the start deadline.
            while (subtitles().values.any { !it.startsWith("Distance") } && System.currentTimeMillis() < end + 30_000) { Thread.sleep(50); idle() }
            assertEquals("Distance 6.4 miles; About 15 min wait", subtitles()["ExpressCare Riverside"])
            assertEquals(4, subtitles().size)
            // Every row's subtitle must follow the same distance and wait pattern, not just the
            // one checked by name.
            assertTrue(subtitles().values.all { Regex("Distance \\d+(\\.\\d+)? miles; About \\d+ min wait").matches(it) })
        } finally {
            // The server is stopped even when an assertion fails.
            StubServer.stop()
        }
    }

    @Test
    fun navBarAndDeviceBackReturn_tabsOpenTheirItems_shareTabShowsTheSheetWhoseMethodShares() {
        start()
        val tabs = host.findViewById<ViewGroup>(R.id.tabs)
        assertTrue(host.findViewById<View>(R.id.tabs_holder).isShown)
        // Calling buildNavigation again must not add tabs, so the five labels below prove one tab
        // per cell.
        host.buildNavigation()   // built again, the bar keeps one tab per cell
        fun tab(label: String) { (0 until tabs.childCount).map { tabs.getChildAt(it) }.single { label in texts(it) }.performClick(); idle() }
        // Each tab's last visible text is its label.
        assertEquals(listOf("Symptoms", "First Aid", "Find a Doctor", "Inbox", "Share"), (0 until tabs.childCount).map { texts(tabs.getChildAt(it)).last() })

        tab("First Aid")
        // The opened tab's label is marked selected.
        assertTrue(top() is CCFragFirstAid && tabs.getChildAt(1).findViewById<View>(R.id.tab_label).isSelected)
        tab("Symptoms")
        assertTrue(top() is CCFragProfileSelect)
        // Toolbar back returns to the screen the previous tab opened, and device back then returns
        // to the tile menu.
        navBack()
        assertTrue(top() is CCFragFirstAid)
        back()
        assertTrue(top() is CCFragTileMenu)
        assertEquals("Children's Health", host.window.decorView.text(R.id.center_nav))

        tab("Share")
        // The share tab shows a share sheet under the tag shareApplication.
        val sheet = host.supportFragmentManager.findFragmentByTag("shareApplication") as ACShareSheet
        assertEquals(listOf("Email", "Text Message", "Cancel"), texts(sheet.requireView()))
        // The second button opens a text message whose body holds the share text, and the sheet is
        // then removed.
        sheet.requireView().findViewById<View>(R.id.button_2).performClick()
        idle()
        assertTrue(started()!!.getStringExtra("sms_body")!!.startsWith("Check out the Children's Health app"))
        assertFalse(sheet.isAdded)
    }
}
