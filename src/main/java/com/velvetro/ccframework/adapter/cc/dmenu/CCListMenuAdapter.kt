/*
 * Binds dynamic menu rows into list rows, reusing a recycled view only when its tag matches the
 * row's tag. Every row gets its title. Only rows of type ROW also bind a subtitle, a leading font
 * icon and a trailing disclosure icon. Each of these is shown or hidden explicitly, so recycled
 * views keep nothing from their previous row.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

open class CCListMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) : CCSectionMenuAdapter(menu, ccHost) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val cView = getConvertView(position, view , parent)
        // Header, footer and regular rows are all read through getDynamicMenuRow; a null row
        // leaves the title null and binds nothing else.
        val obj = getDynamicMenuRow(position)

        val textView = cView.findViewById<TextView>(R.id.title)
        textView?.text = obj?.rowTitle

        if (obj?.rowType === DynamicMenuRow.RowType.ROW) {
            // This is a regular Row. Otherwise it's a header or footer

            val subTextView = cView.findViewById<TextView>(R.id.sub_text)
            // A ROW row is expected to be a CCAPIElement as well; any other type throws
            // ClassCastException here.
            val dynObj = obj as CCAPIElement?

            if (dynObj?.subtitle != null) {
                subTextView.text = dynObj.subtitle
                subTextView.visibility = View.VISIBLE
            } else {
                subTextView.visibility = View.GONE
            }

            val image = cView.findViewById<TextView>(R.id.image)
            val icon = dynObj?.icon
            // The icon shows only when name and font_name are both present. An invalid color
            // string makes parseColor throw; no color gives the layout's, as a recycled row may
            // still have the previous row's.
            if (icon != null && icon.name != null && icon.font_name != null) {
                image.text = ccHost.getIcon(icon.iconset, icon.name)
                image.typeface = icon.getTypeface(this.inflater.context)

                if (icon.color != null)
                    image.setTextColor(Color.parseColor(icon.color))
                else
                    image.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
                image.visibility = View.VISIBLE
            } else {
                image.visibility = View.GONE
            }

            val disclosure = cView.findViewById<TextView>(R.id.disclosure)
            val discl = dynObj?.disclosure
            // The disclosure follows the same rules as the icon, but its default color is
            // primaryText rather than primary.
            if (discl != null && discl.name != null && discl.font_name != null) {
                disclosure.text = ccHost.getIcon(discl.iconset, discl.name)
                disclosure.typeface = discl.getTypeface(this.inflater.context)

                if (discl.color != null)
                    disclosure.setTextColor(Color.parseColor(discl.color))
                else
                    disclosure.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
                disclosure.visibility = View.VISIBLE
            } else {
                disclosure.visibility = View.GONE
            }
        }

        return cView
    }

    /**
     * convertView is kept only when its tag equals the row's tag; otherwise a layout is inflated
     * for that tag and tagged with it. For example, a view tagged "R" offered for a TAG_FOOTER row
     * is replaced by the centered header layout tagged TAG_FOOTER.
     */
    private fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View {
        var cView = convertView;
        val rowTag = getDynamicMenuRow(position)?.rowTag

        // A tag that matches no branch leaves cView as it was: the mismatched convertView, or
        // null, which the fallback below turns into an untagged section row.
        if (cView == null || cView.tag != rowTag) {
            when (rowTag) {
                TAG_HEADER_LEFT -> {
                    cView = inflater.inflate(R.layout.ac_row_header_fat, null);
                    cView.tag = TAG_HEADER_LEFT
                }
                // The center header and the footer share a layout but get different tags, so
                // neither reuses the other's views.
                TAG_HEADER_CENTER -> {
                    cView = inflater.inflate(R.layout.ac_row_header_fat_centered, null);
                    cView.tag = TAG_HEADER_CENTER
                }
                TAG_FOOTER -> {
                    cView = inflater.inflate(R.layout.ac_row_header_fat_centered, null);
                    cView.tag = TAG_FOOTER
                }
                "R" -> {
                    cView = inflater.inflate(R.layout.ac_row_section_menu, null)
                    cView.tag = "R"
                }
                else -> {}
            }
        }
        if (cView == null)
            cView = inflater.inflate(R.layout.ac_row_section_menu, null); // Used only if no row tag matched

        return cView
    }

    companion object {
        private const val TAG = "CCListMenuAdapter"
    }
}
