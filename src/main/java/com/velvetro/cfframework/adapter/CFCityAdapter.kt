/*
 * Feeds a list of CFCity values to an AdapterView, showing each city's toString() in a one-text
 * row inflated from cf_row_lookup. Callers replace the whole contents through updateList, which
 * refreshes any attached view, and getObject returns the typed city for a position.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFCity

class CFCityAdapter(val inflater: LayoutInflater): BaseAdapter() {

    val list = mutableListOf<CFCity>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused when one is given; otherwise a fresh row is inflated with no
        // parent.
        val view = convertView ?: inflater.inflate(R.layout.cf_row_lookup, null)
        val txtName = view.findViewById<TextView>(R.id.text)
        txtName.text = getItem(position).toString()
        return view
    }

    override fun getItem(position: Int): Any = list[position]

    fun getObject(position: Int): CFCity {
        return getItem(position) as CFCity
    }

    override fun getItemId(position: Int): Long {
        return list[position].toString().hashCode().toLong()
    }

    override fun getCount() = list.size

    fun updateList(newList:List<CFCity>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
