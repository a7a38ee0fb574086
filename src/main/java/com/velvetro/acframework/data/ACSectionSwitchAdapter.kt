/*
 * Backs a list that mixes plain String rows, shown as non-clickable section headers, with
 * ACSwitchData rows, shown as labelled switches. One list holds both kinds of row. getItemViewType
 * picks the row type by checking whether an entry is a String, and getView inflates the matching
 * layout and binds it. Tapping a switch writes its checked state back into every ACSwitchData with
 * the same key through set, so the data stays in step with the widgets. addSection adds headers,
 * while switch rows go straight into list.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

open class ACSectionSwitchAdapter : BaseAdapter {

    /**
     * Holds Strings and ACSwitchData in display order. Any entry that is not a String gets the
     * switch layout, but only ACSwitchData is bound to it.
     */
    val list: MutableList<Any> = ArrayList()
    val inflater: LayoutInflater
    val acHost: ACHostActivity

    constructor(inflater: LayoutInflater, acHost: ACHostActivity) {
        this.inflater = inflater
        this.acHost = acHost
    }

    override fun getViewTypeCount(): Int {
        return TYPES_COUNT
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        // Only a fresh row is inflated. A recycled convertView is reused as is, which works
        // because the list recycles views per type, as reported by getViewTypeCount and
        // getItemViewType.
        if (convertView == null) {
            convertView = getConvertView(position, convertView, parent)
        }

        if (convertView != null) {

            val item: Any = getItem(position)
            if (item is String) {
                val txtView = convertView.findViewById(R.id.title) as TextView
                txtView.setText(item)

            } else {
                if (item is ACSwitchData) {
                    val toggle = convertView.findViewById(R.id.switch_widget) as Switch
                    toggle.setChecked(item.enable)
                    toggle.setText(item.title)
                    // The key is stored as the switch's tag so the click listener can find its
                    // data item. A missing tag falls back to an empty key.
                    toggle.setTag(item.key)
                    convertView.setTag(item.key)

                    // The listener is replaced on each bind, so a recycled row reports only for
                    // the item it currently shows.
                    toggle.setOnClickListener({ view:View ->
                        if (view is Switch) {
                            set(view.getTag() as? String ?: "", view.isChecked())
                        }
                    })

                }
            }
        }

        return convertView
    }

    /**
     * Inflates with a null parent, so the row root's layout parameters from the XML are not
     * applied.
     */
    fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val type = getItemViewType(position)
        var convertView = convertView
        if (convertView == null) {
            when (type) {
                TYPE_SWITCH -> {
                    convertView = inflater.inflate(R.layout.ac_row_switch, null)
                }
                else -> {
                    convertView = inflater.inflate(R.layout.ac_row_header_fat_centered, null)
                }
            }
        }
        return convertView
    }

    /**
     * Updates every switch item whose key matches, not just the first. The ACSwitchData setter
     * marks an item changed only when its value differs.
     */
    fun set(key: String, value: Boolean) {
        for (item in list) {
            if (item is ACSwitchData) {
                if (item.key.equals(key)) {
                    item.enable = value
                }
            }
        }
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemViewType(position: Int): Int {
        return if ((list[position] is String)) TYPE_SECTION else TYPE_SWITCH
    }

    /**
     * Headers and switches get the hash of their text or key as id. Items of any other type get id 0.
     */
    override fun getItemId(position: Int): Long {
        val obj: Any = list[position]
        if (obj is String) {
            return obj.hashCode().toLong()
        } else {
            if (obj is ACSwitchData) {
                return obj.key.hashCode().toLong()
            }
        }
        return 0
    }

    /**
     * Section headers are disabled so they cannot be selected or clicked. Other rows use
     * BaseAdapter's default.
     */
    override fun isEnabled(position: Int): Boolean {
        val type = getItemViewType(position)
        when (type) {
            TYPE_SECTION -> return false
        }
        return super.isEnabled(position)
    }

    /**
     * Additional api
     */

    fun addSection(sectionText: String?) {
        // Null texts are dropped without adding a row.
        if (sectionText != null) list.add(sectionText)
    }

    companion object {
        private const val TAG = "ACSectionSwtichAdapt"

        const val TYPE_SECTION = 0
        const val TYPE_SWITCH = 1
        const val TYPES_COUNT = 2
    }
}
