/*
 * Shared base for contact RecyclerView adapters: it decides whether position 0 is a header, builds
 * the header's status text from search state and counts, and formats the distance and disclosure
 * views for rows. Subclasses own the row data, while the update methods here change the header or
 * distance inputs and refresh the whole adapter so bound rows pick up the new values.
 */
package com.velvetro.cfframework.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContactBase

abstract class CFContactBaseAdapter (val ccHost: CCHostActivity, val useHeader: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "CFContactBaseAdapter"

        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_ROW = 1

        /**
         * Builds text such as "<distance_fixed> <miles_from> <zip>", using the current-location
         * string instead when zip is empty or only whitespace.
         */
        fun buildDistanceText(c: CFContactBase, ccHost: CCHostActivity, zip:String = ""): String {
            val sb = StringBuilder()
            sb.append(c.distance_fixed)
            sb.append(' ')
            sb.append(ccHost.getText(R.string.miles_from))
            sb.append(' ')
            if (zip.isNotBlank()) {
                sb.append(zip)
            } else {
                sb.append(ccHost.getString(R.string.current_location))
            }
            return sb.toString()
        }
    }

    /**
     * Searching takes precedence over the counts; otherwise a nonzero total gives, for example,
     * "20 of 45", and a zero total shows the no-results string.
     */
    protected val headerText: String get() = if (searching)
        ccHost.getString(R.string.searching)
    else if (total != 0)
        "$count of $total"
    else
        ccHost.getString(R.string.no_results)

    protected var total: Int = 0
    protected var count: Int = 0
    var showSubtitle: Boolean = false
    protected var searching = true
    protected var zip = ""

    protected fun buildDisclosure(disclosure: TextView?) {
        if (disclosure != null) {
            // When the host has no typeface manager, the typeface is set to null.
            disclosure.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosure.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosure.setTextColor(ccHost.layoutInflater.context.resources.getColor(R.color.primaryText))
            disclosure.visibility = View.VISIBLE
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            useHeader && position == 0 -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_ROW
        }
    }

    fun updateCount(count: Int, total: Int, searching: Boolean) {
        this.total = total
        // Count is capped at total, so a count of 50 with a total of 45 is stored and shown as 45
        // of 45.
        this.count = if (count > total) total else count
        this.searching = searching
        notifyDataSetChanged()
    }

    fun updateSearching(searching: Boolean) {
        this.searching = searching
        notifyDataSetChanged()
    }

    fun updateZip(zip: String) {
        this.zip = zip
        notifyDataSetChanged()
    }

    class CFCountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }
}
