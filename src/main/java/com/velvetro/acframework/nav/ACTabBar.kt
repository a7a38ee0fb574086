package com.velvetro.acframework.nav

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACNav

/**
 * Handles the AC Tab Bar
 * @param host The host Activity
 */
class ACTabBar(val host: ACHostActivity) {

    companion object {
        private var TAG = "ACTabBar"
    }

    /**
     * Index in this list is the tab's position, as used by getPositionOf, highlight,
     * updateTabTitle and setBadge.
     */
    private val tabs = ArrayList<ACTab>(5)

    /**
     * The current selected position of the [ACTab]
     */
    var currPos = 0
        /**
         * Changed by highlight, which first deselects the tab at the old value, so it must always
         * name an existing tab; setNav resets it to the first tab.
         */
        private set

    /**
     * Populates the ACTabBar with tabs
     * @param acnav The [ACNav] to read from
     */
    fun setNav(acnav: ACNav, tabBarView: ViewGroup, inflater: LayoutInflater) {
        // Stored before the null check, so a later call replaces the previous nav and its tabs.
        nav = acnav
        tabs.forEach { tabBarView.removeView(it.view) }
        tabs.clear()
        currPos = 0

        if (nav != null) {
            // Iterate over the cells and create a tab for each
            val cells = nav?.cells
            // pos counts from 0 in cell order and becomes the position given to each ACTab.
            var pos = 0
            if (cells != null) for (cell in cells) {
                // Not attached here (attachToRoot false); the view is added at the end, once it is
                // fully set up.
                val view: View = inflater.inflate(R.layout.ac_tab, tabBarView, false)

                // Get the icons
                val acal = cell.layout?.icon
                // Without a usable icon the icon view keeps whatever visibility the layout gives
                // it.
                if (acal != null && acal.hasIcon()) {
                    val icontxtview = view.findViewById<View>(R.id.tab_icon) as TextView
                    // Requires the inflater's context to be an ACHostActivity, or the cast throws
                    // ClassCastException.
                    icontxtview.text = (inflater.context as ACHostActivity).getIcon(acal.iconset, acal.name)
                    icontxtview.typeface = acal.getTypeface(inflater.context)
                    icontxtview.visibility = View.VISIBLE
                    icontxtview.isSelected = false

                    // Check for custom colors
                    if (acal.hasCustomColor()) {
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse, which would abort building the bar.
                        icontxtview.setTextColor(Color.parseColor(acal.htmlColor))
                    }
                }

                // Get the labels
                val labeltxtview = view.findViewById<View>(R.id.tab_label) as TextView
                labeltxtview.text = cell.layout?.title
                labeltxtview.isSelected = false

                // Set the action - this is basically just a button
                // Set a tag to reference
                view.tag = cell
                // The cell is stored as the tag so the listener can find it again; tags that are
                // not ACActionElement do nothing.
                view.setOnClickListener { v ->
                    val objelement = v.tag
                    if (objelement is ACActionElement) {
                        // Find out who this is
                        val foundpos = getPositionOf(objelement)
                        // The tab is highlighted before the action runs; if the element is not in
                        // tabs, the action still runs unhighlighted.
                        if (foundpos >= 0) host.highlightNavigationPos(foundpos)
                        objelement.getAction(host).execute()
                    }
                }
                tabBarView.addView(view)

                // Save off the object
                val acTab = ACTab(cell, view, pos)
                tabs.add(acTab)

                // Inc the index
                ++pos
            }
        }
    }

    private var nav: ACNav? = null

    /**
     * Get the position that an element belongs to
     * @param ae The element
     * @return The position of the ACAction associated with this ACElement, or -1 if not found
     */
    fun getPositionOf(ae: ACActionElement): Int {
        // Matches by equals; if two tabs hold equal elements, the first one wins.
        for (x in tabs.indices) if (ae == tabs[x].element) return x
        return -1
    }

    /**
     * Highlights one of the tabs - deselects the previously selected one and remembers its position internally
     * @param pos The position to select
     */
    fun highlight(pos: Int) {
        // Handle Reset
        setSelected(currPos, false)

        // Handle Current
        setSelected(pos, true)

        // Remember position
        currPos = pos
    }

    /**
     * Automatically handles the selection on and off
     */
    private fun setSelected(pos: Int, isselected: Boolean) {
        // pos must be a valid tab index; tabs[pos] throws for any other value and nothing here
        // catches it.
        Log.e(TAG, pos.toString() + " " + isselected)

        // Set the text state for icon
        val tab = tabs[pos]
        (tab.view?.findViewById<View>(R.id.tab_icon) as TextView).isSelected = isselected

        // set the text state for label
        (tab.view?.findViewById<View>(R.id.tab_label) as TextView).isSelected = isselected
    }

    /**
     * Changes the label text for a tab item, if it exists
     * @param pos The position to change
     * @param newTitle The new text
     */
    fun updateTabTitle(pos: Int, newTitle: String) {
        // Try to get the tab item
        val tab: ACTab?
        tab = try {
            // An out-of-range pos is printed and ignored, leaving every title unchanged.
            tabs[pos]
        } catch (error: Exception) {
            error.printStackTrace()
            return
        }
        val tabView: View? = try {
            tab.view
        } catch (error: Exception) {
            error.printStackTrace()
            return
        }
        // Change the text
        (tabView?.findViewById<View>(R.id.tab_label) as TextView).text = newTitle
    }

    /**
     * Update badge on a tab item, if it exists
     * @param pos the postion to change
     * @param badge The new value
     */
    fun setBadge(pos: Int, badge: String) {
        // Any exception, including an out-of-range pos, is printed and swallowed, so badge updates
        // never throw.
        try {
            tabs[pos].setBadge(badge)
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }
}
