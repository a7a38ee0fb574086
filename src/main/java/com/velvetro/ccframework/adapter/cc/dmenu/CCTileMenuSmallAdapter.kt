package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

/**
 * Shows the elements of the menu's second section as small tiles.
 */
class CCTileMenuSmallAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) : BaseAdapter() {

    private val inflater: LayoutInflater

    private var mElements: List<CCAPIElement>

    /**
     * Fewer than two sections makes get(1) throw. The exception is caught and the grid is left
     * empty, as with null sections.
     */
    init {
        this.inflater = ccHost.layoutInflater

        // Get the menu's second section, that holds the small tiles
        try {
            mElements = menu.sections?.get(1)?.elements ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            mElements = ArrayList()
        }

    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view

        // A recycled view is reused, so inflation happens only when none is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.ac_grid_item_tile_small, null)
        }

        val tvIcon = view!!.findViewById<View>(R.id.grid_item_icon_text) as TextView
        val gridElement = getElement(position)

        if (gridElement != null) {
            // Set the icon, if there is one

            val icon = gridElement.icon
            // The icon is set only when it has both a name and a font; otherwise the tile is
            // cleared, and an icon without a colour takes the layout's colour, since a recycled
            // tile may still show the previous element's.
            if (icon != null && icon.name != null && icon.font_name != null) {
                tvIcon.text = (inflater.context as CCHostActivity).getIcon(icon.iconset, icon.name!!);
                tvIcon.typeface = icon.getTypeface(inflater.context);

                if (icon.color != null) {
                    tvIcon.setTextColor(Color.parseColor(icon.color));
                } else {
                    tvIcon.setTextColor(ContextCompat.getColor(inflater.context, R.color.primary))
                }
            } else {
                tvIcon.text = ""
            }
        }

        return view
    }

    override fun getCount(): Int {
        return mElements.size
    }

    override fun getItem(position: Int): Any {
        return mElements[position]
    }

    override fun getItemId(position: Int): Long {
        // A null title gives id 0. Tiles with the same title share an id.
        return mElements[position].title?.hashCode()?.toLong() ?: 0
    }

    fun getElement(position: Int): CCAPIElement {
        return mElements[position]

    }

}
