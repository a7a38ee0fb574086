/*
 * Robolectric tests for the tile menu's selectable contact, the small tile adapter, and module
 * onboarding, each starting from a host activity whose disclaimer and first-launch flags are
 * already set. The before method writes those preferences and signs the app before building the
 * activity, and then settles the main looper. The tests then click views, idle the looper and
 * check the fragment in the content frame. They also check the contact selection kept by the
 * preferences helper and the preference that the onboarding writes.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.google.gson.Gson
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboardingPage
import com.velvetro.ccframework.util.SelectedContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The tile menu's contact selector, the selectable-contact list menu and card, and module onboarding. */
@RunWith(RobolectricTestRunner::class)
class CCMenusTest {

    private lateinit var host: HostActivity

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

    @Before
    fun startAtTileMenu() {
        // The flags must be stored before the activity is built, so it opens straight to the tile
        // menu.
        prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        signApp()
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun top() = host.supportFragmentManager.findFragmentById(R.id.content_frame)

    @Test
    fun clinicStarredOnItsCardBecomesTheTileMenuClinic() {
        // The tile menu's selectable button opens the list of selectable contacts.
        top()!!.requireView().findViewById<View>(R.id.btn_selectable).performClick()
        idle()
        val list = (top() as CCFragListMenu).requireView().findViewById<ListView>(R.id.list)
        // The row is found by its element's title rather than a fixed position; rows that are not
        // elements are skipped by the safe cast.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? CCAPIElement)?.title == "Hilltop Children's Clinic" }
        // A null view is passed because the list has no laid-out rows in the test; the position
        // alone picks the element.
        list.performItemClick(null, pos, 0)
        idle()
        assertEquals("Hilltop Children's Clinic", (top() as CCFragContact).model?.title)

        // The star asks for confirmation before it selects, so the positive button of the latest
        // dialog must be clicked.
        host.findViewById<View>(R.id.right_nav).performClick()   // the star asks first
        ShadowDialog.getLatestDialog().findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        idle()
        // The selection is checked through the preferences helper by the contact's ids.
        assertTrue(host.ccPrefsHelper!!.isSelectedContact(SelectedContact("3", "1", null)))

        // Two backs return from the card to the list and then to the tile menu, whose selectable
        // button now shows the chosen name.
        host.onBackPressed()
        idle()
        host.onBackPressed()
        idle()
        val tiles = top() as CCFragTileMenu
        assertEquals("Hilltop Children's Clinic", tiles.requireView().findViewById<TextView>(R.id.btn_selectable_text).text.toString())
    }

    @Test
    fun aRecycledSmallTileShowsOnlyItsOwnElementsIcon() {
        val icon = """"name": "fa-globe", "font_name": "fontawesome", "iconset": 2000"""
        // The first section is empty; the positions 0 to 2 used below map to the second section's
        // three elements, the first with a color, the second with the same icon and no color, the
        // third with no icon.
        val menu = Gson().fromJson("""{"sections": [{}, {"elements": [{"title": "Web", "icon": {$icon, "color": "#D32F2F"}},
            {"title": "Blog", "icon": {$icon}}, {"title": "News"}]}]}""", CCAPIMenu::class.java)
        val tiles = CCTileMenuSmallAdapter(menu, host)
        val grid = GridView(host)
        // A view built fresh for element 1 gives the color it should have without anything left
        // over from reuse.
        val fresh = tiles.getView(1, null, grid) as TextView
        val tile = tiles.getView(0, null, grid) as TextView
        // Reusing the view built for element 0, which set a color, must give element 1 the same
        // color as the fresh view.
        assertEquals(fresh.currentTextColor, (tiles.getView(1, tile, grid) as TextView).currentTextColor)
        // An element with no icon must leave the reused view's text empty rather than keep the
        // earlier icon.
        assertEquals("", (tiles.getView(2, tile, grid) as TextView).text.toString())
    }

    @Test
    fun moduleOnboardingNextOnTheLastPageClosesItAndStopsItShowing() {
        val onboarding = CCFragModularOnboarding()
        onboarding.setData("pamModuleOnboarding.json", host)
        onboarding.setPrefsKey("ModPDontShow")
        // The onboarding is set up with its data file and preference key before it is shown as an
        // overlay.
        host.showFragment(onboarding, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
        idle()
        val pager = onboarding.requireView() as ViewPager
        val pages = pager.adapter!!.count
        assertTrue(pages > 1)
        // Next is tapped once per page, the last tap included; instantiateItem returns the page
        // fragment already created for the current position.
        repeat(pages) {
            val page = (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, pager.currentItem) as CCFragModularOnboardingPage
            page.requireView().findViewById<View>(R.id.btn_next).performClick()
            idle()
        }
        // Next on the last page removes the onboarding.
        assertFalse(onboarding.isAdded)
        // The default of true makes this pass only if the onboarding actually wrote false under
        // its key.
        assertFalse(prefs().getBoolean("ModPDontShow", true))
    }
}
