package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFFacility

/**
 * Adapter to manage facility data source
 */
class CFFacilityAdapter(ccHost : CCHostActivity , useHeader : Boolean = true) : CFContactBaseAdapter(ccHost, useHeader) {

    private val list : MutableList<CFFacility> = mutableListOf()

    /** flag to show address on search results */
    var showAddress : Boolean = true
    /** flag to add a wait time string on search results. */
    var addWaitTimeToDistance : Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder

        //view type 0 is the header row
        if (viewType == VIEW_TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.ac_row_header_fat, parent, false)
            holder = CFCountViewHolder(v)
        }
        else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_facility, parent, false)
            holder = CFFacilityViewHolder(v)
        }

        return holder
    }

    override fun getItemCount(): Int {
        // With the header on, position 0 is the header and data rows are shifted by one: three
        // facilities give a count of 4.
        return if (useHeader) list.size + 1 else list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CFCountViewHolder) {
            holder.title.text = headerText
        }
        else if (holder is CFFacilityViewHolder) {
            // This subtracts the header offset so that position 1 maps to list[0].
            val listItem : CFFacility = if (useHeader) {
                list[position-1]
            }
            else {
                list[position]
            }

            //title
            holder.title.text = listItem.short_title ?: listItem.title

            //subtitle
            if (showSubtitle && listItem.subtitle != null) {
                holder.subtitle.visibility = View.VISIBLE
                holder.subtitle.text = listItem.subtitle
            }
            else {
                holder.subtitle.visibility = View.GONE
            }

            /** address field */
            if (showAddress) {
                holder.address.visibility = View.VISIBLE
                holder.address.text = listItem.buildAddressDisplay
            }
            else {
                holder.address.visibility = View.GONE
            }

            //set the distance on the cell
            var distText = if (listItem.distance != null) buildDistanceText(listItem, ccHost, zip) else ""

            /** add the wait time string to the contact's distance display */
            if (addWaitTimeToDistance && !listItem.wait_time.isNullOrBlank()) {
                // The "; " separator is added only when distance text exists. For example, "A"
                // with wait time "B" gives "A; B", and no distance gives just "B".
                distText += "${if (distText.isNotBlank()) "; " else ""}${listItem.wait_time}"
            }

            //if the text exists we show the formatted string, otherwise hide the view
            if (distText.isNotBlank()) {
                holder.distance.text = distText
                holder.distance.visibility = View.VISIBLE
            }
            else {
                holder.distance.visibility = View.GONE
            }

            //phone
            if (listItem.office_phone != null) {
                holder.phone.text = listItem.office_phone
                holder.phone.visibility = View.VISIBLE
            }
            else {
                holder.phone.visibility = View.GONE
            }

            //set the disclosure icon
            buildDisclosure(holder.disclosure)
        }
    }

    override fun getItemId(position: Int): Long {
        return if (useHeader) {
            // The header row always reports id 0.
            if (position <=0) {
                0L
            }
            else {
                list[position-1].title.hashCode().toLong()
            }
        }
        else {
            list[position].title.hashCode().toLong()
        }
    }

    /**
     * Get the CFFacility object at a specific row
     * @param position int row position
     * @return CFFacility, or an empty CFFacility for the header row
     */
    fun getObject(position: Int): CFFacility {
        return if (useHeader) {
            // The header position returns an empty CFFacility instead of throwing, so callers
            // should not treat it as a real result.
            if (position > 0) {
                list[position - 1]
            }
            else {
                CFFacility()
            }
        }
        else {
            list[position]
        }
    }

    /**
     * Clear the source array and add all new facilities
     * @param newList List<CFFacility> to replace the source
     */
    fun updateList(newList: List<CFFacility>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    class CFFacilityViewHolder(view: View) : CFContactBaseViewHolder(view) {
        val address: TextView = view.findViewById(R.id.txtAddress)
        val phone: TextView = view.findViewById(R.id.txtPhone)
    }

    companion object {
        const val TAG = "CFFacilityAdapter"
    }
}
