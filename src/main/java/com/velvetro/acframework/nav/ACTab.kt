/*
 * Pairs a tab's action element with its view and position, and keeps a badge text shown in the
 * view's badge TextView. A null badge hides that TextView as INVISIBLE, so it keeps its space.
 * With no view, only the text is stored.
 */
package com.velvetro.acframework.nav

import android.view.View
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement

class ACTab(val element: ACActionElement, val view: View?, val pos: Int) {
    private var badge: String? = null

    fun setBadge(badge: String?) {
        this.badge = badge
        if (view != null) {
            val tab_badge = view.findViewById<View>(R.id.badge) as TextView
            if (badge != null) {
                tab_badge.visibility = View.VISIBLE
                tab_badge.text = badge
            } else {
                tab_badge.visibility = View.INVISIBLE
            }
        }
    }
}
