/*
 * Supplies the fixed letters A to Z as the rows of a letter index, sizing each row so that
 * together they fill the parent's height.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.R

class CCAlphaLetterAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
    private val alphabet = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

    /**
     * This many pixels are taken off each row's height. Set it before rows are bound, because
     * views already laid out keep their size until they are rebound.
     */
    private var dividerHeight = 2

    fun setDividerHeight(height: Int) {
        dividerHeight = height
    }

    override fun getCount(): Int = alphabet.size

    override fun getItem(position: Int): Any = alphabet[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Reuses convertView or inflates a letter row, then sizes it. For example, a 520-pixel parent
     * gives 520/26 = 20, minus the default divider of 2, so each row is 18 pixels; integer
     * division drops any remainder.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var cv = convertView ?: inflater.inflate(R.layout.ac_row_alpha_letter, null)

        val tv = cv.findViewById<View>(R.id.text) as TextView?
        tv?.text = alphabet[position]

        // Each letter row takes an equal share of the parent's height
        cv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.height/count - dividerHeight)
        cv.requestLayout()

        return cv
    }
}
