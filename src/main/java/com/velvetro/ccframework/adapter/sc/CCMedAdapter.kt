/*
 * Draws one row per medication, showing the medication's name instead of the row's text, plus a
 * chevron disclosure icon. Its rows come from the base adapter, so this class only decides how
 * each row looks.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication

class CCMedAdapter(inflater: LayoutInflater,
                   val acHost: ACHostActivity) : CCRowDataBaseAdapter(inflater) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView

        // Each row object must be an SCEMedication or null; any other type makes the cast throw.
        val med = rows[position].getObject() as SCEMedication?

        if (view == null) {
            view = inflater.inflate(R.layout.row_common, null)
        }

        if (view != null) {
            val textView = view.findViewById<TextView>(R.id.text)
            if (textView != null) {
                // A null medication sets null, which leaves the text view empty.
                textView.text = med?.name
            }

            val disclosureView = view.findViewById<TextView>(R.id.disclosure)
            if (disclosureView != null) {
                // All parts of the disclosure view are set again on each bind, so recycled views
                // do not keep stale styling.
                disclosureView.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                disclosureView.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
                disclosureView.setTextColor(inflater.context.resources.getColor(R.color.primaryText))
                disclosureView.visibility = View.VISIBLE
            }
        }

        return view
    }

}
