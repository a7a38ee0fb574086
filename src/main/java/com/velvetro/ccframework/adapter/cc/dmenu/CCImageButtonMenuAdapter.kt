/*
 * Renders section menu items as image buttons, choosing the layout by item type and then binding
 * it. Headers and footers show their title, with null turned into an empty string. Each
 * CCAPIElement gets only a background image, loaded by the host's content provider from
 * bg_img_def's iid. If that load does not succeed, the image view falls back to the primary color.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCImageButtonMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) : CCSectionMenuAdapter(menu, ccHost) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cView = getConvertView(position, convertView , parent)
        val obj: Any? = getItem(position)

        var btnText = ""
        if (obj is SectionHeader || obj is SectionFooter) {
            if (obj is SectionHeader) {
               btnText = obj.hdr_title ?: ""
            } else if (obj is SectionFooter) {
               btnText =  obj.ftr_title ?: ""
            }
            // Section item
            val textView = cView.findViewById<TextView>(R.id.row_btn_text_one_line)
            textView.text = btnText
        } else if (obj is CCAPIElement) {
            // Image button
            val imgView = cView.findViewById<ImageView>(R.id.row_img_btn_img)

            val bgImgDef = obj.bg_img_def
            // With no bg_img_def, the image view is left as the layout inflated it.
            if (bgImgDef != null) {
                imgView.visibility = View.VISIBLE

                // The iid is passed as text, so an iid of 7 is requested as "7".
                val id = (bgImgDef.iid).toString()

                val rst = ccHost.apiContentProvider?.setApiDrawable(id, imgView)
                // Both a false result and a null one, when there is no content provider, set the
                // primary background.
                if (rst != true)
                    imgView.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.primary))
            }
        }

        return cView
    }

    /**
     * Public and inflated anew on every call; convertView and parent are not used. Elements and
     * unrecognised item types both get the image button layout.
     */
    fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View {
        val obj: Any = getItem(position)
        val cView: View

        if (obj is SectionHeader || obj is SectionFooter) {
            cView = inflater.inflate(R.layout.ac_row_button_menu_header, null)
        } else if (obj is CCAPIElement) {
            cView = inflater.inflate(R.layout.ac_row_image_button_menu, null)
        } else {
            Log.e(TAG, "getConvertView():: obj type not found, returning row layot");
            cView = inflater.inflate(R.layout.ac_row_image_button_menu, null)
        }

        return cView
    }

    companion object {
        private const val TAG = "CCImageButtonMenuAdapte"
    }
}
