/*
 * A base list adapter that keeps a list of CCRowData rows and answers the standard adapter queries
 * from it. setRowValues and clear change that list and then call notifyDataSetChanged, so attached
 * views refresh, while subclasses supply getView.
 */
package com.velvetro.ccframework.adapter

import android.view.LayoutInflater
import android.widget.BaseAdapter

abstract class CCRowDataBaseAdapter : BaseAdapter {
    val rows: MutableList<CCRowData> = ArrayList()
    val inflater: LayoutInflater


    constructor(inflater: LayoutInflater) {
        this.inflater = inflater
    }

    /**
     * Copies the given rows into the internal list, so later changes to the caller's list are not
     * seen.
     */
    open fun setRowValues(list: List<CCRowData>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    // == standard
    override fun getCount(): Int {
        return rows.size
    }

    /**
     * An out-of-range position returns null instead of throwing, as it does in getRowDataObject
     * and getRowData, while getItemId returns 0 for one.
     */
    override fun getItem(position: Int): Any? {
        return if (position < 0 || position >= rows.size) {
            null
        } else rows[position]
    }

    override fun getItemId(position: Int): Long {
        return if (position < 0 || position >= rows.size) {
            0
        } else rows[position].id.toLong()

    }

    fun getRowDataObject(position: Int): Any? {
        return if (position < 0 || position >= rows.size) {
            null
        } else rows[position].getObject()
    }


    fun clear() {
        rows.clear()
        notifyDataSetChanged()
    }

    fun getRowData(position: Int): CCRowData? {
        return if (position < 0 || position >= rows.size) {
            null
        } else rows[position]
    }
}
