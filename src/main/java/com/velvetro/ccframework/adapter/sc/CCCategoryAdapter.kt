/*
 * Adds rows built from a category index to the base adapter and binds their text. setBodyAreaList
 * puts a header row first, while setPAMCatList adds only item rows. An item with an empty image
 * name gets its id parsed from its own id; an item with an image gets its title's hash as id and
 * has the item attached. Neither method clears rows or calls notifyDataSetChanged, so repeated
 * calls pile up rows and the caller must refresh the list.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.content.SCCategory
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex

/**
 * CCCategoryAdapter helps you display a list of categories in a generic category screen
 * The user may choose a category show the symptoms in that category
*/
class CCCategoryAdapter(host: ACHostActivity) : CCSectionBaseAdapter(host) {

    /**
     * The header is inserted at index 0, ahead of any rows already present, while the items are
     * appended after them.
     */
    fun setBodyAreaList(ci: SCCategoryIndex?) {

        val headerText = acHost.getString(R.string.list_header_body_areas)

        rows.add(0, CCRowData(headerText, 0, true))
        var id = 0
        if (ci != null) {
            val itemCount = ci.size()
            for (i in 0 until itemCount) {
                val item = ci[i]
                if (item != null) {
                    // An id of "12" gives 12. A non-numeric or missing id makes parsing throw and
                    // the loop index is used instead, so id never carries over from an earlier
                    // item.
                    if ("" == item.imageName) {
                        try {
                            id = Integer.parseInt(item.id)
                        } catch (e: Exception) {
                            id = i
                        }

                        rows.add(CCRowData(item.title, id))
                    } else {
                        // Rows with an image use the hash of the title as their id, so two items
                        // with the same title share an id.
                        val row = CCRowData(item.title, item.title.hashCode(), item.imageName)
                        row.setObject(item)
                        rows.add(row)
                    }
                }
            }
        }
    }

    fun setPAMCatList(ci: SCCategoryIndex?) {

        var id: Int = 0
        if (ci != null) {

            val itemCount = ci.size()
            for (i in 0 until itemCount) {
                val item = ci[i]
                if (item != null) {
                    if ("" == item.imageName) {
                        try {
                            id = Integer.parseInt(item.id)
                        } catch (e: Exception) {
                            id = i
                        }

                        // Here the item is passed to the three-argument constructor rather than
                        // set through setObject afterwards.
                        var row= CCRowData(item.title, id, item)
                        rows.add(row)
                    } else {
                        val row = CCRowData(item.title, item.title.hashCode(), item.imageName)
                        row.setObject(item)
                        rows.add(row)
                    }
                }
            }
        }
    }

    /**
     * The view from getConvertView is passed to the base getView, whose return value is ignored,
     * so cv is the view that is shown. Both the text view and the title view get the row text,
     * whichever of them the layout contains.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var cv = getConvertView(position, convertView, parent);
        super.getView(position, cv, parent)
        if (cv != null) {

            val rowData = rows[position]
            if (rowData != null) {
                val tv = cv.findViewById<View>(R.id.text) as TextView?
                if (tv != null) {
                    tv.text = rowData.text
                }

                var  title = cv.findViewById<View>(R.id.title) as TextView?
                if (title != null) {
                    title.text = rowData.text
                }
            }

        }
        return cv
    }

    companion object {
        private val TAG = "CCCategoryAdapter"
    }
}
