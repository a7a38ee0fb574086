/*
 * Binds drawer rows for a list adapter. Each call reuses or inflates an ac_row_drawer view, looks
 * up the element at the position, and fills in its title and optional icon glyph. Selection sets
 * the colors: accent when selected and drawer_text otherwise, for the title and for any icon
 * without a custom color.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACDrawerAdapter(inflater: LayoutInflater) : ACActionElementAdapter(inflater) {
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		if (convertView == null) {
			// Inflated with no parent, so the row's root layout params are not applied by the
			// list.
			convertView = inflater!!.inflate(R.layout.ac_row_drawer, null)!!
		}
		val acActionElement = getACActionElement(position)
		if (acActionElement != null) {
			val titleView = convertView.findViewById<View>(R.id.title) as TextView
			val title = acActionElement.layout?.title
			titleView.text = title
			if (acActionElement.isSelected) {
				titleView.setTextColor(inflater!!.context.resources.getColor(R.color.accent))
			} else {
				titleView.setTextColor(inflater!!.context.resources.getColor(R.color.drawer_text))
			}
            val icon = acActionElement.layout?.icon

            if (icon != null) {
                if(icon.hasIcon()){

                    val fa = convertView.findViewById<View>(R.id.icon) as TextView
                    // The glyph is looked up through the host activity, so the inflater's context
                    // must be an ACHostActivity. A null icon name is looked up as an empty string.
                    val iconStr = (inflater!!.context as ACHostActivity).getIcon(icon.iconset, icon.name ?: "")
                    fa.text = iconStr
                    fa.typeface = icon.getTypeface(inflater!!.context)
                    fa.visibility = View.VISIBLE
                    if (icon.hasCustomColor()) {
                        // Color.parseColor throws IllegalArgumentException when htmlColor cannot
                        // be parsed.
                        fa.setTextColor(
                                Color.parseColor(icon.htmlColor)
                        )
                    } else {
                        if (acActionElement.isSelected) {
                            fa.setTextColor(inflater!!.context.resources.getColor(R.color.accent))
                        } else {
                            fa.setTextColor(inflater!!.context.resources.getColor(R.color.drawer_text))
                        }
                    }

                }
            }
        }

		return convertView
    }
}
