/*
 * An adapter for lists that mix section headers with ordinary rows, built on CCRowDataBaseAdapter.
 * A row's isSection flag sets its view type, which picks the layout in getConvertView and disables
 * headers. getView puts a right-angle FontAwesome glyph into any row view that has a disclosure
 * TextView. The addSection methods append headers without notifying, so the list shows them only
 * after notifyDataSetChanged is called.
 */
package com.velvetro.ccframework.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R

abstract class CCSectionBaseAdapter(protected var acHost: ACHostActivity) : CCRowDataBaseAdapter(acHost.layoutInflater) {


    override fun isEnabled(position: Int): Boolean {
        // Headers are reported as disabled, so the list does not treat them as clickable.
        return if (getItemViewType(position) == TYPE_SECTION) {
            false
        } else super.isEnabled(position)

    }

    override fun getViewTypeCount(): Int {
        return TYPE_COUNT
    }

    override fun getItemViewType(position: Int): Int {
        // Indexes rows directly, so an out-of-range position throws here, unlike getItem.
        return if (rows[position].isSection()) {
            TYPE_SECTION
        } else TYPE_ROW

    }

    /**
     * A recycled convertView is used as it is, and only a null one goes to getConvertView. The
     * disclosure glyph, font and colour are set on every call, recycled or not.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var row = convertView
        if (row == null) {
            row = getConvertView(position, convertView, parent)
        }

        if (row != null) {
            val disclosure = row.findViewById<TextView>(R.id.disclosure)
            if (disclosure != null) {
                val tm = acHost.typefaceManager
                disclosure.setTypeface(tm?.getTypefaceSafe("fontawesome"))
                disclosure.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
                val context = inflater.context
                disclosure.setTextColor(context.resources.getColor(R.color.primaryText))
                disclosure.visibility = View.VISIBLE
            }

        }
        return row
    }


    // maybe be overridden in subclass
    protected open fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var row = convertView
        val type = getItemViewType(position)
        if (row == null) {
            // The layout follows the view type, and the list recycles views by type, so a recycled
            // view always matches its row kind.
            if (type == TYPE_SECTION) {
                row = inflater.inflate(R.layout.ac_row_header_fat, null)
            } else {
                row = inflater.inflate(R.layout.row_common, null)
            }

        }
        return row
    }

    // == methods to build the structure
    /**
     * Add a section header to the list
     *
     * @param sectionText String, the text of the section header.
     */
    fun addSection(sectionText: String?) {
        if (sectionText != null) {
            // The header id is the text's hash, so two headers with the same text share an id. A
            // null text adds nothing.
            rows.add(CCRowData(sectionText, sectionText.hashCode(), true))
        }
    }

    fun addSection(sectionText: String?, iconCode: String?) {
        // Adds nothing if either the text or the icon code is null.
        if (sectionText != null && iconCode != null) {
            val section = CCRowData(sectionText, sectionText.hashCode(), true)
            section.icon = iconCode
            rows.add(section)
        }
    }

    companion object {
        const val TYPE_SECTION = 0
        const val TYPE_ROW = 1
        /**
         * Must equal the number of distinct values getItemViewType returns, which is two.
         */
        const val TYPE_COUNT = 2
    }

}
