/*
 * Shows the elements of the menu's first section as large grid tiles. Each tile gets a font icon
 * when one is fully described, a title and one background. The background is an image asset when
 * one is set, otherwise a tile drawable tinted with the element's colour, otherwise the same
 * drawable tinted with the primary colour. getView inflates a new layout on every call instead of
 * reusing the recycled view, so no state from another tile carries over.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCTileMenuMainAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) : BaseAdapter() {

    private val ccHost: CCHostActivity

    private val mElements: List<CCAPIElement>

    private val inflater: LayoutInflater

    init {
        this.ccHost = ccHost

        // Get the menu's first section, that holds the main tiles
        mElements = menu.sections?.get(0)?.elements ?: emptyList()

        this.inflater = this.ccHost.layoutInflater
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A new item view is inflated for every call
        val view = inflater.inflate(R.layout.ac_grid_item_tile_main, null)

        val tvIcon = view.findViewById<View>(R.id.grid_item_icon_text) as TextView
        val imgIcon = view.findViewById<ImageView>(R.id.grid_item_icon_img)
        val gridElement = getElement(position)

        if (gridElement != null) {
            // Set the icon, if there is one

            gridElement.icon.let {
                // The icon is drawn only when it has both a name and a font name, and its colour
                // is applied only when one is given.
                if (it != null && it.name != null && it.font_name != null) {
                    tvIcon.visibility = View.VISIBLE
                    tvIcon.text = (inflater.context as CCHostActivity).getIcon(it.iconset, it.name!!)
                    tvIcon.typeface = it.getTypeface(inflater.context)

                    if (it.color != null) {
                        tvIcon.setTextColor(Color.parseColor(it.color));
                    }
                }
            }

            if (gridElement.bg_img_def != null && gridElement.bg_color != null) {
                // If we have both an image and color set, give priority to the image
                gridElement.bg_color = null
            }

            if (gridElement.bg_img_def != null) {
                // The asset name is the image id joined to its extension, so iid 42 and ext "png"
                // give "42.png".
                val assetName = gridElement.bg_img_def?.iid.toString() + "." + gridElement.bg_img_def?.ext

                val bgBitmap = ccHost.apiContentProvider?.getApiBitmap(assetName)

                // If we have an image for the background, use it

                val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(inflater.context.resources, bgBitmap)
                // RoundedBitmapDrawable takes this radius in pixels.
                roundedBitmapDrawable.cornerRadius = 10f
                imgIcon.setImageDrawable(roundedBitmapDrawable)
                imgIcon.visibility = View.VISIBLE
            } else if (gridElement.bg_color != null) {
                tvIcon.visibility = View.VISIBLE
                // mutate() gives this tile its own drawable state, so the colour filter does not
                // tint other drawables loaded from the same resource.
                val icon = inflater.context.resources.getDrawable(R.drawable.def_btn_tile_main).mutate()
                icon.setColorFilter(Color.parseColor(gridElement.bg_color),
                        PorterDuff.Mode.SRC_OVER)
                tvIcon.background = icon
            } else {
                tvIcon.visibility = View.VISIBLE
                val icon = inflater.context.resources.getDrawable(R.drawable.def_btn_tile_main).mutate()
                icon.setColorFilter(ccHost.resources.getColor(R.color.primary),
                        PorterDuff.Mode.SRC_OVER)
                tvIcon.background = icon
            }

            val tvTitle = view.findViewById<View>(R.id.grid_item_text) as TextView
            tvTitle.text = gridElement.title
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
        // Elements with no title get id 0, and elements with equal titles share an id.
        return mElements[position].title?.hashCode()?.toLong() ?: 0
    }

    fun getElement(position: Int): CCAPIElement {
        return mElements[position]

    }

    companion object {

        protected val TAG = "CCTileMenuMainAdapter"
    }
}
