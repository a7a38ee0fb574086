package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFSpecialty

/**
 * Adapter to manage specialty data source
 */
internal class CFSpecialtyAdapter(val inflater: LayoutInflater) : BaseAdapter() {

    val list: MutableList<CFSpecialty> = mutableListOf()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView
        // A new row is inflated only when there is no recycled view to rebind.
        if (v == null) {
            v = inflater.inflate(R.layout.cf_row_lookup, null)
        }
        val txt = v!!.findViewById<TextView>(R.id.text)
        // The displayed text is whatever the specialty's toString() returns.
        txt.text = getItem(position).toString()
        return v
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Get the CFSpecialty object at a specific row
     * @param position int row position
     * @return CFSpecialty
     */
    fun getObject(position: Int): CFSpecialty {
        // This cast always holds because the list only contains CFSpecialty items.
        return getItem(position) as CFSpecialty
    }

    override fun getItemId(position: Int): Long {
        //use the code to generate the id
        return list[position].code.hashCode().toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Clear the source array and add all new specialties
     * @param newList List<CFSpecialty> to replace the source
     */
    fun updateList(newList: List<CFSpecialty>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
