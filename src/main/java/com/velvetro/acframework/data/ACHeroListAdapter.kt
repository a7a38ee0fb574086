/*
 * Binds hero list rows. Each call reuses or inflates an ac_row_hero view and sets the element's
 * title. When the layout has an icon, it also sets a glyph from the host activity, drawn in that
 * icon's font and color.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACHeroListAdapter(inflater: LayoutInflater) : ACActionElementAdapter(inflater) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater!!.inflate(R.layout.ac_row_hero, null)
        }
        val text = convertView?.findViewById<View>(R.id.text) as TextView

        val fa = convertView.findViewById<View>(R.id.fa_image) as TextView

        val element = getACActionElement(position)

        val icon = element?.layout?.icon
        if (element != null) {
            text.text = element.layout?.title
            if (icon != null) {
                val iconStr = (inflater!!.context as ACHostActivity).getIcon(icon.iconset, icon.name ?: "")

                fa.text = iconStr
                fa.typeface = icon.getTypeface(inflater!!.context)
                // The color always comes from htmlColor with no default, and parseColor throws on
                // a value it cannot parse.
                fa.setTextColor(Color.parseColor(icon.htmlColor))
            }
            // Made visible whenever an element exists, even when it has no icon.
            fa.visibility = View.VISIBLE
        }
        return convertView
    }
}
