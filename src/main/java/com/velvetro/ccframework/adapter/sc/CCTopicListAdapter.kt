/*
 * Fills and draws a topic list of section headers and plain rows. setRowValues appends the given
 * rows, may put an encounter-based prompt header first, then adds a header for other body areas
 * followed by Skin and Other symptoms rows. It also records where that header sits. getView gets a
 * view of the right kind from getConvertView, runs the base adapter's getView, then writes the row
 * text.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter

class CCTopicListAdapter(host: ACHostActivity) : CCSectionBaseAdapter(host) {
    /**
     * The cast throws ClassCastException unless the host is a CCHostActivity.
     */
    private val ccHost: CCHostActivity = host as CCHostActivity
    /**
     * Index of the other body areas header within rows, set only by setRowValues.
     */
    var otherBodyAreasDividerPosition: Int = 0
        private set

    fun setRowValues(rows: List<CCRowData>, category: String, encounter: SCEEncounter?) {
        rows.let {
            // Adds to rows already present rather than replacing them.
            this.rows.addAll(it)
            if (encounter != null) {
                this.rows.add(0, CCRowData(ccHost.getFlexibleString(R.array.with_context_select_most_concerning_symptom, encounter), 0, true))
            }
            this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_header_or_consider_other_body_areas), 0, true))
            // With three rows and an encounter, the prompt is at 0, the rows are at 1 to 3, and
            // this header is at 4, so Skin and Other symptoms land at 5 and 6.
            otherBodyAreasDividerPosition = this.rows.size - 1
            // A fixed row is left out when the category equals its label, so a list does not offer
            // its own category again.
            if (category != acHost.getString(R.string.list_row_skin))
                this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_row_skin), 0, false))
            if (category != acHost.getString(R.string.list_row_other_symptoms))
                this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_row_other_symptoms), 0, false))
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val rowView = this.getConvertView(position, convertView, parent)
        super.getView(position, rowView, parent)
        rowView?.let {
            val rowData = rows[position]

            // Each lookup is null-safe, so the text goes to whichever of the two ids the layout
            // holds.
            val textView = it.findViewById<View>(R.id.text) as TextView?
            textView?.let {
                it.text = rowData.text
            }
            val headerView = it.findViewById<View>(R.id.title) as TextView?
            headerView?.let {
                it.text = rowData.text
            }
        }
        return rowView
    }

    override fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {

        val type = getItemViewType(position)
        var rowView = convertView
        // View type TYPE_SECTION is a section header
        when (type) {
            // View type TYPE_SECTION is inflated as a header. A non-null convertView is reused as
            // it is, so it must already be of the type for this position.
            TYPE_SECTION -> if (convertView == null) {
                rowView = inflater.inflate(R.layout.ac_row_header_fat_centered, null)

            }
            else -> if (convertView == null) {
                rowView = inflater.inflate(R.layout.row_common, null)
            }
        }

        return rowView
    }

}
