/*
 * Builds one page view from fields set on the fragment before its view is created, plus the "idx"
 * argument for its position. Creating the view also writes false under prefsKey in the host's
 * shared preferences. The next button only forwards the click to the NextPageListener, which
 * decides what happens; this page only chooses the button's label.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboardingPage
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * One page of a module onboarding: the tile it explains, a title, a message and a next button (on
 * the last page it closes the onboarding). Once a page is shown the module's onboarding is no
 * longer shown by itself: false is stored under prefsKey.
 */
class CCFragModularOnboardingPage : CCBaseFragment() {

    /**
     * When null, nothing is written to preferences.
     */
    var prefsKey: String? = null
    var data: CCModularOnboardingPage? = null
    /**
     * Total page count, used for the page-of text and to label the last page; it stays 0 unless
     * set.
     */
    var numPages: Int = 0
    var nextPageListener: CCFragModularOnboarding.NextPageListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val root = inflater.inflate(R.layout.ac_frag_mod_onboarding_page, container, false)
        val host = ccHost ?: return root
        // 0-based position from the arguments, defaulting to 0 when there are no arguments or no
        // "idx".
        val idx = arguments?.getInt("idx", 0) ?: 0

        prefsKey?.let {
            // Runs each time the view is created, not only the first time; apply writes in the
            // background.
            host.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(it, false).apply()
        }

        root.findViewById<TextView>(R.id.title_text).text = data?.title
        root.findViewById<TextView>(R.id.msg_text).text = data?.message
        // Example: idx 0 with 3 pages formats the string with 1 and 3.
        root.findViewById<TextView>(R.id.page_text).text = host.getString(R.string.with_context_page_of, idx + 1, numPages)

        // The tile the page explains, drawn as on the main menu.
        val tile = data?.tileElement
        val tileIcon = root.findViewById<TextView>(R.id.grid_item_icon_text)
        val tileImg = root.findViewById<ImageView>(R.id.grid_item_icon_img)
        // Without a tile, the tile view is hidden and its fields keep their inflated content.
        root.findViewById<View>(R.id.tile).visibility = if (tile == null) View.GONE else View.VISIBLE
        if (tile != null) {
            root.findViewById<TextView>(R.id.grid_item_text).text = tile.title
            val icon = tile.icon
            // The icon glyph is set only when the icon has a name and a font name; otherwise the
            // icon text keeps its inflated content.
            if (icon != null && icon.name != null && icon.font_name != null) {
                tileIcon.text = host.getIcon(icon.iconset, icon.name)
                tileIcon.typeface = icon.getTypeface(host)
                icon.color?.let { tileIcon.setTextColor(Color.parseColor(it)) }
            }
            val img = tile.bg_img_def
            // The image is shown only when setApiDrawable reports success; a missing image or a
            // failed load instead colours the icon background with the tile's bg_color, or the
            // primary colour.
            if (img != null && host.apiContentProvider?.setApiDrawable("${img.iid}.${img.ext ?: "png"}", tileImg) == true) {
                tileImg.visibility = View.VISIBLE
            } else {
                tileIcon.setBackgroundColor(tile.bg_color?.let { Color.parseColor(it) } ?: host.resources.getColor(R.color.primary))
            }
        }

        val next = root.findViewById<TextView>(R.id.btn_next)
        // Example: with 3 pages, idx 2 gives 3 >= 3, so the label is done, while idx 0 and 1 get
        // next; with numPages 0, every page shows done.
        next.text = host.getString(if (idx + 1 >= numPages) R.string.btn_done else R.string.btn_next)
        next.setOnClickListener { v -> nextPageListener?.onClick(v) }
        return root
    }
}
