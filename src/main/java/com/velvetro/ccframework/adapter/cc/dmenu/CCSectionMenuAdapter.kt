/*
 * Turns a CCAPIMenu into one flat list of rows for a sectioned list. For each section it adds an
 * optional header row, then the section's elements as they come, then an optional footer row.
 * Header and footer rows are the inner classes defined here, so they can reach the tag constants.
 * Subclasses draw the rows, while this class maps each row to one of three view types and disables
 * header and footer rows. fillObjects runs from init and can be called again to rebuild the list.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.widget.BaseAdapter

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

abstract class CCSectionMenuAdapter(menu: CCAPIMenu, protected var ccHost: CCHostActivity) : BaseAdapter() {

    protected val inflater = ccHost.layoutInflater

    protected var objects: MutableList<DynamicMenuRow> = mutableListOf()

    init {
        fillObjects(menu)
    }

    fun fillObjects(menu: CCAPIMenu?) {
        // Clearing first makes a later call replace the rows rather than append to them, and a
        // null menu leaves the list empty.
        objects.clear()

        // Add section headers, elements and footers, if any
        menu?.let {
            it.sections?.forEach { section ->
                section.hdr_title?.let {
                    // Add a section header for this section
                    val header = if (section.hdr_align != null) {
                        SectionHeader(section.hdr_title, section.hdr_align)
                    } else {
                        // A missing alignment becomes "center"; rowTag treats any value other than
                        // "left" as centred.
                        SectionHeader(section.hdr_title, "center")
                    }
                    objects.add(header)
                }

                // Add elements for this section
                section.elements?.let {
                    // A section with a header title, two elements and a footer title adds four
                    // rows in that order; a section with none of these adds no rows.
                    objects.addAll(it)
                }

                section.ftr_title?.let {
                    // Add a section footer for this section
                    objects.add(SectionFooter(section.ftr_title))
                }
            }
        }
    }

    /**
     * A section header, typically positioned above a group of elements in an adapter menu
     */
    inner class SectionHeader(var hdr_title: String?, var hdr_align: String?) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.HEADER
        override val id: Long by lazy {
            // Computed once, on first access, from the title; headers with equal titles get equal
            // ids.
            hdr_title!!.hashCode().toLong()
        }
        override val rowTitle: String
            get() = hdr_title ?: ""
        override val rowTag: String by lazy {
            if (hdr_align == "left") TAG_HEADER_LEFT else TAG_HEADER_CENTER
        }
    }

    /**
     * A section footer, typically positioned below a group of elements in an adapter menu
     */
    inner class SectionFooter(var ftr_title: String?) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.FOOTER
        override val rowTitle: String
            get() = ftr_title ?: ""
        override val id: Long by lazy {
            ftr_title!!.hashCode().toLong()
        }
        override val rowTag: String = TAG_FOOTER
    }

    override fun getCount(): Int {
        return objects.size
    }

    override fun getItem(position: Int): Any {
        return objects[position]

    }

    fun getDynamicMenuRow(position: Int): DynamicMenuRow {
        return objects[position]
    }

    override fun getItemId(position: Int): Long {
        return (objects[position].id)
    }

    override fun getItemViewType(position: Int): Int {
        val item: DynamicMenuRow = objects[position]

        // The when covers every RowType, so each row maps to a view type in 0 until TYPE_COUNT.
        return when(item.rowType) {
            DynamicMenuRow.RowType.HEADER -> TYPE_HEADER
            DynamicMenuRow.RowType.FOOTER -> TYPE_FOOTER
            DynamicMenuRow.RowType.ROW -> TYPE_ELEMENT
        }
    }

    override fun isEnabled(position: Int): Boolean {
        // Returning false makes the list treat header and footer rows as not clickable or
        // selectable.
        return when(getItemViewType(position)) {
            TYPE_HEADER -> false
            TYPE_FOOTER -> false
            TYPE_ELEMENT -> super.isEnabled(position)
            else -> super.isEnabled(position)
        }

    }

    /**
     * Must stay equal to the number of distinct TYPE_ values, since BaseAdapter expects view types
     * in 0 until this count.
     */
    override fun getViewTypeCount(): Int {
        return TYPE_COUNT
    }

    companion object {

        private const val TAG = "CCSectionMenuAdapter"

        const val TYPE_HEADER = 0
        const val TYPE_ELEMENT = 1
        const val TYPE_FOOTER = 2

        const val TYPE_COUNT = 3

        const val TAG_HEADER_LEFT = "HL"
        const val TAG_HEADER_CENTER = "HC"
        const val TAG_FOOTER = "F"
    }
}
