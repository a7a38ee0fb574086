/*
 * Shows saved contact stubs in a RecyclerView, loading them from CFPrefsHelper when the adapter is
 * attached and replacing them wholesale through updateList. Each row's four TextViews are looked
 * up once in the view holder. onBindViewHolder then fills the title, an optional subtitle and a
 * font-icon disclosure arrow, and always hides the distance field. getItemCount, getItemId and
 * getObject all index the same backing list, so positions must stay within its current size.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.util.CFContactStub
import com.velvetro.cfframework.util.CFPrefsHelper

/**
 * Adapter to manage saved contact stub data source
 */
internal class CFContactStubAdapter(val ccHost: CCHostActivity) : RecyclerView.Adapter<CFContactStubAdapter.CFContactViewHolder>() {

    /**
     * Changed only by updateList, which always clears it before refilling.
     */
    private val list: MutableList<CFContactStub> = mutableListOf()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        //retrieve the saved list
        val helper = CFPrefsHelper(ccHost)
        // Reading the saved list here means each attach reloads it and drops any list passed to
        // updateList beforehand.
        updateList(helper.getList())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFContactViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_contact, parent, false)
        return CFContactViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: CFContactViewHolder, position: Int) {
        val listItem = list[position]
        holder.title.text = listItem.title

        holder.disclosure.let { disclosure ->
            disclosure.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            // The icon string is drawn with the typeface set on the line above.
            disclosure.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosure.setTextColor(ccHost.layoutInflater.context.resources.getColor(R.color.primaryText))
            disclosure.visibility = View.VISIBLE
        }

        // Visibility is set in both branches because recycled holders would otherwise keep a
        // previous row's subtitle.
        if (listItem.subtitle.isNotEmpty()) {
            holder.specialty.text = listItem.subtitle
            holder.specialty.visibility = View.VISIBLE
        } else {
            holder.specialty.visibility = View.GONE
        }

        //distance is always hidden
        holder.distance.visibility = View.GONE
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the title's hash, so two stubs with equal titles get the same id.
        return list[position].title.hashCode().toLong()
    }

    /**
     * Get the CFContactStub object at a specific row
     * @param position int row position
     * @return CFContactStub
     */
    fun getObject(position: Int): CFContactStub {
        return list[position]
    }

    /**
     * Clear the source array and add all new contact stubs
     * @param newList List<CFContactStub> to replace the source
     */
    fun updateList(newList: List<CFContactStub>) {
        list.clear()
        list.addAll(newList)
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged()
    }

    class CFContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtName)
        val specialty: TextView = view.findViewById(R.id.txtSpecialty)
        val disclosure: TextView = view.findViewById(R.id.disclosure)
        val distance : TextView = view.findViewById(R.id.txtDistance)
    }

    companion object {
        const val TAG = "CFContactStubAdapter"
    }
}
