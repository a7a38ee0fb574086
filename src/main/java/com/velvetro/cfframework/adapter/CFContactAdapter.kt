/*
 * Binds CFContact rows into a RecyclerView, optionally preceded by one header row that shows the
 * search status text built in the base adapter. With the header on, adapter position p maps to
 * list index p-1, so item count, binding, ids and getObject all apply that offset; with it off,
 * positions map straight through. The view type from the base class decides which layout and
 * holder onCreateViewHolder builds, and onBindViewHolder then dispatches on the holder's class.
 * updateList swaps the whole list and triggers a full refresh.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContact

class CFContactAdapter (ccHost: CCHostActivity, useHeader: Boolean = true)
    : CFContactBaseAdapter(ccHost, useHeader) {

    companion object {
        const val TAG = "CFContactAdapter"
    }

    private val list = mutableListOf<CFContact>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.ac_row_header_fat, parent, false)
            CFCountViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_contact, parent, false)
            CFContactViewHolder(view)
        }
    }

    /**
     * With a header, 3 contacts give 4 positions: 0 is the header and 1 to 3 are the contacts.
     */
    override fun getItemCount(): Int = if (useHeader)
        list.size + 1
    else
        list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CFCountViewHolder ->  {
                holder.title.text = headerText
            }
            is CFContactViewHolder -> {
                val contact = if (useHeader)
                        list[position-1]
                    else
                        list[position]
                // Prefers the short title and falls back to the full title when it is null.
                holder.title.text = contact.short_title ?: contact.title

                if (showSubtitle && contact.subtitle != null) {
                    holder.subtitle.visibility = View.VISIBLE
                    holder.subtitle.text = contact.subtitle
                } else {
                    holder.subtitle.visibility = View.GONE
                }

                // A null subtitle counts as empty, so the specialty view shows only a non-empty
                // subtitle, whatever showSubtitle is set to.
                val noSpecialty = contact.subtitle?.isEmpty() ?: true
                if (!noSpecialty) {
                    holder.specialty.text = contact.subtitle
                    holder.specialty.visibility = View.VISIBLE
                } else {
                    holder.specialty.visibility = View.GONE
                }

                if (contact.distance != null) {
                    holder.distance.text = buildDistanceText(contact, ccHost, zip)
                    holder.distance.visibility = View.VISIBLE
                } else {
                    holder.distance.visibility = View.GONE
                }

                buildDisclosure(holder.disclosure)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return if (useHeader) {
            // The header position gets id 0, and so does a contact whose title is null.
            if (position <= 0) 0
            else list[position - 1].title?.hashCode()?.toLong() ?: 0
        } else {
            list[position].title?.hashCode()?.toLong() ?: 0
        }
    }

    fun getObject(position: Int): CFContact {
        return if (useHeader) {
            // With the header on, position 0 returns a fresh empty CFContact rather than an
            // element of the list.
            if (position > 0)
                list[position-1]
            else
                CFContact()
        } else {
            list[position]
        }
    }

    fun updateList(newList:List<CFContact>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    class CFContactViewHolder(view: View) : CFContactBaseViewHolder(view) {
        val specialty: TextView = view.findViewById(R.id.txtSpecialty)
    }
}
