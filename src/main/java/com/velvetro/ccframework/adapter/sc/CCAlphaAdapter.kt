/*
 * Builds an alphabetical list that has a section row before each run of rows sharing a first
 * character, and lets a letter index jump to a section. setRowValues rebuilds rows from the input
 * and refreshes the list, getView fills whichever text view the row has, and positionOf searches
 * the built rows for sections.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter

class CCAlphaAdapter(host: ACHostActivity) : CCSectionBaseAdapter(host) {

    /**
     * Expects the list to be sorted by first character already. The character comparison is
     * case-sensitive, so unsorted or mixed-case input gives repeated or split headers for one
     * letter. Any non-null text must be non-empty, because its first character is read.
     */
    override fun setRowValues(list: List<CCRowData>) {
        rows.clear()
        var lastCharacter: Char? = null

        for (ccRowData in list) {
            val firstChar = ccRowData.text?.get(0)
            if (firstChar != lastCharacter) {
                lastCharacter = firstChar
                rows.add(CCRowData(lastCharacter.toString(),0, true))
            }

            rows.add(ccRowData)
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        val view = super.getView(position, convertView, parent)
        if (view != null) {
            val ccRowData = rows[position]
            val tv = view.findViewById<View>(R.id.text) as TextView?
            if(tv != null) {
                tv.text = ccRowData.text
            }
            val title = view.findViewById<View>(R.id.title) as TextView?
            if(title != null) {
                title.text= ccRowData.text
            }
        }

        return view
    }

    /**
     * Returns the index of the first section whose text is at or after letter, ignoring case. With
     * sections A, B and D, "C" lands on D. If no section qualifies, it returns rows.size, one past
     * the last row. A null letter gives -1.
     */
    fun positionOf(letter: String?): Int{

        if(letter != null) {
            for (i in rows.indices) {
                if (rows[i].isSection() && letter.compareTo(
                        rows[i].text ?: "", true
                    )
                    <= 0
                ) {
                    return i
                }
            }
            return rows.size
        }
        else
        {
            return -1
        }
    }

    companion object {

        const val TAG = "CCAlphaAdapter"
    }
}
