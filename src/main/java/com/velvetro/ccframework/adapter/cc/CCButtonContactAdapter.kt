/*
 * Builds a contact button view for each CCAPIElement in a list. getView inflates a layout chosen
 * by the element's style and defaults a missing style to primary. It then colours the background,
 * icon and title from the element's colour strings, and hides the icon or title view when its data
 * is missing. A new view is inflated on every call, so convertView is never reused.
 */
package com.velvetro.ccframework.adapter.cc

import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

class CCButtonContactAdapter constructor(ccHost: CCHostActivity, elements: List<CCAPIElement>) : BaseAdapter() {
    var ccHost: CCHostActivity
    var elements: List<CCAPIElement>
    protected var inflater: LayoutInflater

    init {
        this.ccHost = ccHost
        this.elements = elements
        this.inflater = ccHost.layoutInflater
    }

    override fun getCount(): Int {
        return elements.size
    }

    override fun getItem(position: Int): Any {
        return elements[position]
    }

    override fun getItemId(position: Int): Long {
        val id = elements[position].title
        // A null title gives id 0, and equal titles give equal ids.
        return (id?.hashCode() ?: 0).toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val element = getElement(position)
        // The layout is picked before a null style is defaulted below. This gives the same result,
        // because getRowLayout also falls back to the primary layout.
        var rootView = inflater.inflate(getRowLayout(element), null)
        val style = element.style
        // Writes the default back into the element, so the model object keeps btn_primary after it
        // is first bound.
        element.style = style?: BTN_TYPE_PRIMARY

        val titleText = rootView.findViewById<TextView>(R.id.row_btn_text)
        val iconText = rootView.findViewById<TextView>(R.id.row_btn_icon)
        val btnLayout = rootView.findViewById<LinearLayout>(R.id.row_btn)
        if (element.bg_color != null) {
            colorBackground(btnLayout, element)
        }

        var icon = element.icon
        // The icon is shown only when it has both a name and a font name. Otherwise the icon view
        // is hidden, but the title can still show.
        if (icon != null && icon.name != null && icon.font_name != null) {
            // The inflater's context must be a CCHostActivity, or this cast throws.
            val inflaterHost = (inflater.context as CCHostActivity)
            iconText.text = inflaterHost.getIcon(icon.iconset, icon.name)
            iconText.typeface = icon.getTypeface(inflater.getContext())
            if (element.fg_color != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // for example one without the leading '#'.
                iconText.setTextColor(Color.parseColor(element.fg_color))
            }
        }
        else {
            iconText.visibility = View.GONE
        }
        if (element.title != null) {
            titleText.text = element.title
            if (element.fg_color != null) {
                titleText.setTextColor(Color.parseColor(element.fg_color))
            }
        }
        else {
            titleText.visibility = View.GONE
        }
        return rootView
    }

    fun getElement(position: Int): CCAPIElement {
        return elements[position]
    }

    private fun getRowLayout(element: CCAPIElement): Int {
        // Primary is the fallback for a null or unknown style, since no branch matches those.
        var layout = R.layout.ac_row_button_contact_primary
        when (element.style) {
            BTN_TYPE_ACCENT -> layout = R.layout.ac_row_button_contact_accent
            BTN_TYPE_MUTED -> layout = R.layout.ac_row_button_contact_muted
            BTN_TYPE_OUTLINE -> layout = R.layout.ac_row_button_contact_outline
            BTN_TYPE_SECONDARY -> layout = R.layout.ac_row_button_contact_secondary
            BTN_TYPE_PRIMARY -> layout = R.layout.ac_row_button_contact_primary
        }
        return layout
    }

    /**
     * Colors the rectangle background depending on the API defined styles.
     * @param btnLayout LinearLayout
     * @param element CCAPIElement
     */
    private fun colorBackground(btnLayout: LinearLayout, element: CCAPIElement) {
        // Requires a StateListDrawable background whose second child is a GradientDrawable, or a
        // cast throws. Mutated first, so the colours stay on this row and not on every row that
        // shares the layout's drawable.
        val bg = btnLayout.background.mutate() as StateListDrawable
        val scs = bg.constantState as DrawableContainer.DrawableContainerState
        // Only the drawable at index 1 of the state list is recoloured, and the other states keep
        // their layout colours.
        val gd = scs.children[1] as GradientDrawable
        // Muted buttons keep the layout's colours entirely. Outline buttons get only a 3-pixel
        // stroke in bg_color and keep their fill. Every other style gets both the stroke and the
        // fill.
        if (element.style != BTN_TYPE_MUTED) {
            gd.setStroke(3, Color.parseColor(element.bg_color))
        }
        if (element.style != BTN_TYPE_MUTED && element.style != BTN_TYPE_OUTLINE) {
            gd.setColor(Color.parseColor(element.bg_color))
        }
    }

    companion object {
        protected const val TAG: String = "CCButtonContactAdapter"
        private const val BTN_TYPE_ACCENT = "btn_accent"
        private const val BTN_TYPE_MUTED = "btn_muted"
        private const val BTN_TYPE_PRIMARY = "btn_primary"
        private const val BTN_TYPE_OUTLINE = "btn_outline"
        private const val BTN_TYPE_SECONDARY= "btn_secondary"
    }
}
