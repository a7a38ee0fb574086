/*
 * Binds each row's text into the row_common layout and shows a Font Awesome right-angle icon as a
 * disclosure marker, using the host's typeface manager and icon lookup.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter

/**
 * CCDosageAdapter displays a list of rows, each with a disclosure icon
*/
class CCDosageAdapter( inflater: LayoutInflater, val host: CCHostActivity) : CCRowDataBaseAdapter(inflater) {

    /**
     * Reuses convertView or inflates row_common. The disclosure styling runs on every bind, so a
     * recycled view is always reset to visible with the icon font and the primary text color. When
     * typefaceManager is null, null is passed to setTypeface.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var cv = convertView
        if (cv == null) {
            cv = inflater.inflate(R.layout.row_common, null)
        }

        val textView = cv!!.findViewById<View>(R.id.text) as TextView?
        val rowData = rows.get(position)

        if (textView != null && rowData != null) {
            textView.text = rowData.text
        }

        var disclosure = cv!!.findViewById<View>(R.id.disclosure) as TextView?
        if (disclosure != null) {
            disclosure.setTypeface(host.typefaceManager?.getTypefaceSafe("fontawesome"))
            disclosure.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosure.setTextColor(inflater.context.resources.getColor(R.color.primaryText))
            disclosure.visibility = View.VISIBLE
        }
        return cv
    }
}
