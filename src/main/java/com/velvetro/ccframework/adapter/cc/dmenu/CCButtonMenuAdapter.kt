/*
 * Renders section menu items as buttons, choosing a layout from each item's type and then binding
 * it. SectionHeader and SectionFooter items become header rows that carry only their title.
 * CCAPIElement items become button rows with a title, an optional subtitle, an optional font icon
 * and a background. The background comes from an API image, else a color string, else the primary
 * color. The second constructor fills the adapter from a plain element list instead of a menu.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCButtonMenuAdapter : CCSectionMenuAdapter {

    constructor(menu: CCAPIMenu, ccHost: CCHostActivity) : super(menu, ccHost)
    /**
     * The base is built from an empty CCAPIMenu, and objects is then replaced by a new list
     * holding the given elements in order; a null list leaves it empty.
     */
    constructor(elements: List<CCAPIElement>?, ccHost: CCHostActivity) : super(CCAPIMenu(), ccHost) {
        this.ccHost = ccHost
        objects = ArrayList()

        elements?.forEach { objects.add(it) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // getConvertView inflates a new view on every call, so the view bound below is never the
        // passed convertView.
        val cView = getConvertView(position, convertView , parent)
        val obj: Any? = getItem(position)

        var btnText: String? = ""
        // Headers and footers share one layout; a null title sets the one-line text to null.
        if (obj is SectionHeader || obj is SectionFooter) {
            if (obj is SectionHeader) {
               btnText = obj.hdr_title
            } else if (obj is SectionFooter) {
               btnText =  obj.ftr_title
            }
            // Section item
            val textView = cView.findViewById<TextView>(R.id.row_btn_text_one_line)
            textView?.text = btnText
        } else if (obj is CCAPIElement) {
            // Action button
            val iconView = cView.findViewById<TextView>(R.id.row_btn_icon_text)
            val imgView = cView.findViewById<ImageView>(R.id.row_btn_icon_img)
            val oneLineTxtCntr = cView.findViewById<LinearLayout>(R.id.row_btn_text_container_one_line)
            val twoLineTxtCntr = cView.findViewById<LinearLayout>(R.id.row_btn_text_container_two_lines)
            val textView: TextView
            val dynObj = obj

            // Any non-null subtitle, even an empty one, selects the two-line container. Both
            // containers' visibility is set explicitly, so only one ever shows.
            if (dynObj.subtitle != null) {
                Log.e(TAG, "Should be adding subtext: ${dynObj.subtitle}")
                // Use two-line view for subtext
                oneLineTxtCntr.visibility = View.GONE
                twoLineTxtCntr.visibility = View.VISIBLE

                textView = cView.findViewById(R.id.row_btn_text_two_lines) as TextView
                val subTextView = cView.findViewById<TextView>(R.id.row_btn_subtext_two_lines)
                subTextView.text = dynObj.subtitle
            } else {
                // Use one-line view
                oneLineTxtCntr.visibility = View.VISIBLE
                twoLineTxtCntr.visibility = View.GONE

                textView = cView.findViewById(R.id.row_btn_text_one_line) as TextView
                val subTextView = cView.findViewById<TextView>(R.id.row_btn_subtext_one_line)
            }
            textView.text = dynObj.title

            val icon = dynObj.icon
            // The icon is bound only when the icon, its name and its font_name are all present. An
            // unparseable color string makes Color.parseColor throw IllegalArgumentException.
            if (icon != null && icon.name != null && icon.font_name != null) {
                iconView.visibility = View.VISIBLE

                // This cast requires the inflater's context to be a CCHostActivity.
                iconView.text = (inflater.context as CCHostActivity).getIcon(icon.iconset, icon.name)
                iconView.typeface = icon.getTypeface(ccHost)

                if (icon.color != null)
                    iconView.setTextColor(Color.parseColor(icon.color))
            }

            // The background comes from bg_img_def first, then bg_color, then R.color.primary. In
            // the image case iconView is made transparent so the image behind it shows.
            if (dynObj.bg_img_def != null) {
                imgView.visibility = View.VISIBLE
                iconView.setBackgroundColor(ccHost.resources.getColor(R.color.transparent))

                // The image id is passed as text, so an iid of 42 becomes "42".
                val id = (dynObj.bg_img_def?.iid ?: 0).toString()

                val rst = ccHost.apiContentProvider?.setApiDrawable(id, imgView)
                // Only an explicit false result paints the primary color. A null result, when
                // there is no content provider, leaves the icon background transparent.
                if (rst == false)
                    iconView.setBackgroundColor(ccHost.resources.getColor(R.color.primary))
            } else if (dynObj.bg_color != null) {
                iconView.visibility = View.VISIBLE
                iconView.setBackgroundColor(Color.parseColor(dynObj.bg_color))
            } else {
                iconView.visibility = View.VISIBLE
                iconView.setBackgroundColor(ccHost.resources.getColor(R.color.primary))
            }
        }

        return cView
    }

    /**
     * Header and footer items get the header layout; elements, and any other type after an error
     * log, get the button row layout.
     */
    private fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View {
        val obj: Any = getItem(position)
        val cView: View

        if (obj is SectionHeader || obj is SectionFooter) {
            cView = inflater.inflate(R.layout.ac_row_button_menu_header, null)
        } else if (obj is CCAPIElement) {
            cView = inflater.inflate(R.layout.ac_row_button_menu, null)
        } else {
            Log.e(TAG, "getConvertView():: obj type not found, returning row layot");
            cView = inflater.inflate(R.layout.ac_row_button_menu, null)
        }

        return cView
    }

    companion object {
        private const val TAG = "CCButtonMenuAdapter"
    }
}
