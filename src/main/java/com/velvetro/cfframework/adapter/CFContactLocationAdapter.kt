/*
 * Shows CFFacility entries in an AdapterView, with each row giving the facility's title, multiline
 * address, optional distance and a font-icon disclosure arrow. The list is replaced only through
 * updateList, which refreshes the attached view, and getObject returns the typed facility for a
 * position.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFFacility

class CFContactLocationAdapter(val ccHost: CCHostActivity): BaseAdapter() {

    companion object {
        const val TAG = "CFFacilityAdapter"
    }

    private val list = mutableListOf<CFFacility>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflates against the parent without attaching to it, so the row's layout params are
        // resolved; recycled views skip this step.
        val view = convertView ?: LayoutInflater.from(ccHost).inflate(R.layout.cf_row_facility, parent, false)
        val txtName = view.findViewById<TextView>(R.id.txtName)
        val txtAddress = view.findViewById<TextView>(R.id.txtAddress)
        val txtDistance = view.findViewById<TextView>(R.id.txtDistance)
        val disclosure = view.findViewById<TextView>(R.id.disclosure)

        val contact = list[position]
        txtName.text = contact.title
        txtAddress.text = contact.multilineAddress
        if (contact.distance != null) {
            // The distance string is shown as is here, without the miles-from wording that the
            // contact adapters build.
            txtDistance.text = contact.distance
            txtDistance.visibility = View.VISIBLE
        } else {
            txtDistance.visibility = View.GONE
        }
        // Repeats the disclosure styling of CFContactBaseAdapter.buildDisclosure on every row,
        // since this adapter does not extend that class.
        disclosure.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
        disclosure.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        disclosure.setTextColor(ccHost.layoutInflater.context.resources.getColor(R.color.primaryText))
        disclosure.visibility = View.VISIBLE


        return view
    }

    override fun getItem(position: Int): Any = list[position]

    override fun getCount() = list.size

    override fun getItemId(position: Int): Long {
        // A facility with a null title gets id 0.
        return list[position].title?.hashCode()?.toLong() ?: 0
    }

    fun getObject(position: Int) = list[position]

    fun updateList(newList:List<CFFacility>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
