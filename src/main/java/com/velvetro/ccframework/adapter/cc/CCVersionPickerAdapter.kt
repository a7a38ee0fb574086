/*
 * Binds each version row into the shared common row layout. The row's display name goes into the
 * text view. The disclosure view shows a check glyph from acHost in the success color, using its
 * fontawesome typeface, only when the version is selected.
 */
package com.velvetro.ccframework.adapter.cc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.ccapi.model.data.VersionRow

class CCVersionPickerAdapter(private val acHost: ACHostActivity) : CCRowDataBaseAdapter(acHost.layoutInflater) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        // The nullable cast lets a null row object give blank text and no check, but a non-null
        // object of another type throws ClassCastException.
        val ver = row.getObject() as VersionRow?
        val v = convertView ?: inflater.inflate(R.layout.row_common, null)
        val textView: TextView? = v.findViewById(R.id.text)
        textView?.text = ver?.displayName
        val tv: TextView? = v.findViewById(R.id.disclosure)
        // The unselected branch hides the disclosure, so a recycled convertView that showed a
        // check does not carry it over.
        if (tv != null) {
            if (ver?.isSelected == true) {
                tv.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                tv.setTextColor(inflater.context.resources.getColor(R.color.success))
                tv.visibility = View.VISIBLE
                tv.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check")
            } else {
                tv.visibility = View.GONE
            }
        }

        return v
    }
}
