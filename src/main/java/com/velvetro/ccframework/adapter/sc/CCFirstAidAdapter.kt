/*
 * Shows first-aid topics as a sectioned list with a warning icon beside each life-threatening
 * topic, and lets the list be narrowed by search and then restored. Both section setters append
 * rows and snapshot the whole of rows into superset; only the full-list setter also fills subset.
 * searchString hands subset and rows to ACSearch, and reset copies superset back into rows. The
 * order in which the two setters are called decides the order of the sections.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid

class CCFirstAidAdapter : CCSectionBaseAdapter {

    /**
     * True while a search result is shown: searchString sets it and reset clears it.
     */
    private var showBadges: Boolean = false
    /**
     * Copy of rows as they stood after the latest appendList; reset rebuilds rows from it.
     */
    private val superset = mutableListOf<CCRowData>()
    /**
     * Holds only rows passed to setFullList, in order. It is never cleared, so calling setFullList
     * twice stores duplicates.
     */
    private val subset = mutableListOf<CCRowData>()

    constructor(host: ACHostActivity) : super(host) {}

    /**
     * A null list leaves every list untouched. superset is rebuilt from all of rows, not only from
     * list, so it always matches rows right after this call.
     */
    private fun appendList(list: List<CCRowData>?) {
        if (list != null) {
            rows.addAll(list)
            superset.clear()
            superset.addAll(rows)
        }
    }

    /**
     * A null list adds neither the header nor any rows.
     */
    fun setLifeThreateningList(list: List<CCRowData>?) {
        if (list != null) {
            addSection(acHost.getString(R.string.list_header_life_threatening), "fa-exclamation-triangle")
            appendList(list)
        }
    }

    /**
     * Unlike the life-threatening setter, these rows also go into subset, the list that
     * searchString hands to ACSearch.
     */
    fun setFullList(list: List<CCRowData>?) {
        if (list != null) {
            addSection(acHost.getString(R.string.list_header_all_first_aid_topics))
            appendList(list)

            //append the subset list
            for (i in list.indices) {
                subset.add(list[i])
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view = getConvertView(position, convertView, parent)
        val row: CCRowData = rows[position]
        if (view != null) {
            val textView = view.findViewById<TextView>(R.id.text)
            // Only the common row layout has R.id.text, so a missing text view sends the row to
            // the header branch.
            if (textView != null) {
                textView.text = row.text

                if (showBadges || (!showBadges)) {
                    // Row objects here must be SCFirstAid or null, because any other type makes
                    // the cast throw. A null topic, or one that is not life-threatening, takes the
                    // else branch.
                    val firstAid = row.getObject() as SCFirstAid?
                    if (firstAid != null && firstAid.isLifethreatening) {
                        val disclosureView = view.findViewById<TextView>(R.id.disclosure)
                        if (disclosureView != null) {
                            disclosureView.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                            disclosureView.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-exclamation-triangle")
                            disclosureView.setTextColor(inflater.context.resources.getColor(R.color.danger))
                            disclosureView.visibility = View.VISIBLE
                        }
                    } else {
                        // Hiding the icon is needed because a recycled view may still show the
                        // warning icon of an earlier life-threatening row.
                        val disclosureView = view.findViewById<TextView>(R.id.disclosure)
                        if (disclosureView != null) {
                            disclosureView.visibility = View.GONE
                        }
                    }
                }
            } else {
                // header rows show the text in the title view
                val titleView = view.findViewById<TextView>(R.id.title)
                if (titleView != null) {
                    titleView.text = row.text
                }
            }
        }
        return view
    }

    /**
     * subset, not superset, is handed over, so the life-threatening section's rows are not part of
     * the search input. notifyDataSetChanged then redraws from rows.
     */
    fun searchString(query: String) {
        if (!showBadges) {
            showBadges = true
        }
        ACSearch().searchTopics(query, subset, rows)
        notifyDataSetChanged()
    }

    /**
     * Type TYPE_SECTION is a header. A passed-in convertView is returned unchanged, so the list
     * must hand back a view of the same type.
     */
    protected override fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val type = getItemViewType(position)
        var view = convertView

        //If the type is TYPE_SECTION, we are dealing with a header
        if (view == null) {
            // Any type other than TYPE_SECTION gets the common layout, which holds the text and
            // disclosure views.
            if (type != TYPE_SECTION) {
                view = inflater.inflate(R.layout.row_common, null)
            } else {
                view = inflater.inflate(R.layout.ac_row_header_fat, null)
            }
        }
        return view
    }

    /**
     * Restores rows from superset one element at a time, which undoes a search. If no setter has
     * run, superset is empty and rows ends up empty.
     */
    fun reset() {
        rows.clear()
        for (i in superset.indices) {
            rows.add(superset.get(i))
        }

        if (showBadges) {
            showBadges = false
        }

        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "CCFirstAidAdapter"
    }
}
