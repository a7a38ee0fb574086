/*
 * Draws keyword rows, each with a right-angle chevron. setRows only fills the private superset and
 * does not notify, so what is shown changes only after searchTopics. searchTopics gives superset
 * and rows to ACSearch and then redraws from rows.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter

class CCKeywordAdapter(
    inflater: LayoutInflater,
    val acHost: ACHostActivity
) : CCRowDataBaseAdapter(inflater) {

    /**
     * Holds the complete keyword rows. It is replaced, not merged, on each setRows call.
     */
    private var superset: MutableList<CCRowData> = ArrayList()

    fun setRows(titleRows: List<CCRowData>) {
        superset.clear()
        superset.addAll(titleRows)
    }

    /**
     * Every search starts from superset again, so a new query does not depend on what an earlier
     * one left in rows.
     */
    fun searchTopics(query: String) {
        ACSearch().searchTopics(query, superset, rows)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.row_common, null)
        }

        if (view != null) {
            val textView = view.findViewById<TextView>(R.id.text)
            if (textView != null) {
                textView.text = rows[position].text
            }

            // The icon, typeface and color are set on every bind because a recycled view may
            // arrive with any earlier state.
            val disclosureView = view.findViewById<TextView>(R.id.disclosure)
            if (disclosureView != null) {
                disclosureView.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                disclosureView.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
                disclosureView.setTextColor(inflater.context.resources.getColor(R.color.primaryText))
                disclosureView.visibility = View.VISIBLE
            }
        }

        return view
    }

    companion object {
        private const val TAG = "CCKeywordAdapter"
    }
}
