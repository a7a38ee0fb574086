/*
 * Lists a fixed set of HTML-formatted strings, one row per string, using the position as both the
 * item and its id.
 */
package com.velvetro.ccframework.adapter.sc

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.R

class CCIsThisAdapter(
    internal var inflater: LayoutInflater,
    val details: List<String>
) : BaseAdapter() {

    override fun getCount(): Int {
        return details.size
    }

    override fun getItem(position: Int): Any {
        return details[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.ac_row_isthis, null)
        val textView = view.findViewById<View>(R.id.text) as TextView
        // Each string is parsed as HTML, so markup in it shows as styling and is not shown as
        // literal tags.
        textView.text = Html.fromHtml(details[position])

        return view
    }
}
