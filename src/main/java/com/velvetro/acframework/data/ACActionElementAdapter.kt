/*
 * Lists ACActionElements in an AdapterView, one row per element that shows its layout title.
 * Setting list refreshes the view. Both getItem and getACActionElement return list entries by
 * position, and a null list counts as empty.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.acframework.R

open class ACActionElementAdapter(var inflater: LayoutInflater) : BaseAdapter() {
        var list: List<ACActionElement>? = null

                set(value) {
                        field = value
                        notifyDataSetChanged()
                }
        /**
         * Starts at -1, which is no position in the list.
         */
        var selected = -1 //index of the selected item

        override fun getCount(): Int = list?.size?:0

        override fun getItem(position: Int): Any? = list?.get(position)

        override fun getItemId(position: Int): Long {
                // If the layout or title is null, the id is 0. Elements with the same title share
                // an id.
                return list?.get(position)?.layout?.title.hashCode().toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused as is; new rows are inflated with no parent.
                val view = convertView ?: inflater.inflate(R.layout.ac_row_action_element, null)
                val title = view?.findViewById<View>(R.id.title) as TextView
                val element = getACActionElement(position)
                // A recycled row with a null element keeps the title it already had.
                if (element != null) {
                        title.text = element.layout?.title
                }
                return view
        }

        fun getACActionElement(position: Int) : ACActionElement? {
                return list?.get(position)
        }
}
