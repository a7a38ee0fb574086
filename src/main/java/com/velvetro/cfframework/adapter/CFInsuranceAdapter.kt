package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFInsurance

/**
 * Adapter to manage insurance data source
 */
internal class CFInsuranceAdapter(val inflater: LayoutInflater) : BaseAdapter() {

    val list: MutableList<CFInsurance> = mutableListOf()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView
        if (v == null) {
            // A new row is inflated only when no recycled view is offered. Otherwise the given
            // view is rebound.
            v = inflater.inflate(R.layout.cf_row_lookup, null)
        }
        val txt = v!!.findViewById<TextView>(R.id.text)
        // The row text is the item's toString().
        txt.text = getItem(position).toString()
        return v
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Get the CFInsurance object at a specific row
     * @param position int row position
     * @return CFInsurance
     */
    fun getObject(position: Int): CFInsurance {
        // This cast always holds because the list only contains CFInsurance items.
        return getItem(position) as CFInsurance
    }

    override fun getItemId(position: Int): Long {
        //use the code to generate the id
        val code = list[position].code
        // A null code gives id 0. Items with equal codes share an id.
        return (code?.hashCode() ?: 0).toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Clear the source array and add all new insurances
     * @param newList List<CFInsurance> to replace the source
     */
    fun updateList(newList: List<CFInsurance>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
