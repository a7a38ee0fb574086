/*
 * Checks the app's start-up path under Robolectric. LaunchActivity forwards its extras to
 * HostActivity and finishes; the first HostActivity shows the initial disclaimer, and accepting it
 * replaces the disclaimer with a tile menu whose every title is visible on screen. A second
 * HostActivity, built from the same intent after the first is destroyed, must go straight to the
 * tile menu, so the acceptance has to persist beyond one activity instance.
 */
package com.melvomex.android.Childrenspgh

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragInitialDisclaimer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Walks the views depth first into one shared list; any TextView subclass counts, and isShown
     * also checks ancestors, so hidden subtrees add nothing.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.isShown && v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * Keeps only fragments that are still added, so removed ones cannot satisfy the assertions.
     */
    private fun fragments(host: HostActivity) = host.supportFragmentManager.fragments.filter { it.isAdded }

    @Test
    fun disclaimerOnFirstStartThenTileMenu_secondStartGoesStraightToTileMenu() {
        // The splash hands its extras on to HostActivity after 1.5 s and closes.
        signApp()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent().putExtra("url", "https://localhost/")).setup().get()
        var next: Intent? = null
        // The wait uses real time, at most 5 s, because the start happens off the main thread;
        // each pass idles the main looper so that posted work runs.
        val end = System.currentTimeMillis() + 5000
        // The splash's own thread starts HostActivity, then finishes: both are waited for.
        while ((next == null || !launch.isFinishing) && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            // Once the started intent has been found, later passes keep it rather than overwrite
            // it with null.
            next = next ?: shadowOf(launch).nextStartedActivity
        }
        assertEquals(HostActivity::class.java.name, next!!.component!!.className)
        assertEquals("https://localhost/", next.getStringExtra("url"))
        assertTrue(launch.isFinishing)

        val first = Robolectric.buildActivity(HostActivity::class.java, next).setup()
        idle()
        val host = first.get()
        val disclaimer = fragments(host).filterIsInstance<CCFragInitialDisclaimer>().single()
        val accept = disclaimer.requireView().findViewById<TextView>(R.id.btn_accept)
        assertTrue(accept.isShown)
        accept.performClick()
        idle()

        assertTrue(fragments(host).any { it is CCFragTileMenu })
        assertFalse(fragments(host).any { it is CCFragInitialDisclaimer })
        // Titles come from the first section of navMenu with null ones skipped, and at least one
        // is required so the loop below cannot pass with nothing checked.
        val tiles = host.navMenu!!.sections!![0].elements!!.mapNotNull { it.title }
        assertTrue(tiles.isNotEmpty())
        val shown = texts(host.window.decorView)
        for (t in tiles) assertTrue("tile $t shown in $shown", t in shown)
        // The first instance is torn down before the second is built, so only persisted state
        // carries over.
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(HostActivity::class.java, next).setup()
        idle()
        assertNotNull(fragments(second.get()).firstOrNull { it is CCFragTileMenu })
        assertFalse(fragments(second.get()).any { it is CCFragInitialDisclaimer })
    }
}
