/*
 * Draws health-profile rows and marks the user's own profile by appending an indicator to its
 * text. The disclosure icon flags a profile that is not complete; any other profile gets a plain
 * chevron.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCProfileListAdapter(inflater: LayoutInflater,
                           val acHost: ACHostActivity) : CCRowDataBaseAdapter(inflater) {

    /**
     * Added after a space, so a self row with text "Profile A" shows "Profile A (Me)".
     */
    private val isSelfIndicator = "(Me)"

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView

        // Row objects must be SCEHealthProfile or null, because any other type makes the cast
        // throw. A null profile shows its plain row text.
        val profile = rows.get(position).getObject() as SCEHealthProfile?

        if (view == null) {
            view = inflater.inflate(R.layout.row_common, null)
        }

        if (view != null) {
            val textView = view.findViewById<TextView>(R.id.text)
            if (textView != null) {
                //if profile is self, add self indicator (Me), else don't
                if (profile != null && profile.isSelf) {
                    textView.text = rows.get(position).text + " " + isSelfIndicator
                } else {
                    textView.text = rows.get(position).text
                }

            }

            val disclosureView = view.findViewById<TextView>(R.id.disclosure)
            if (disclosureView != null) {
                disclosureView.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                disclosureView.setTextColor(inflater.context.resources.getColor(R.color.primaryText))
                disclosureView.visibility = View.VISIBLE
                // Only a non-null profile that is incomplete gets the exclamation icon; a null
                // profile falls through to the chevron.
                if (profile != null && !profile.isComplete) {
                    disclosureView.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-exclamation-circle")
                } else {
                    disclosureView.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
                }
            }
        }

        return view
    }
}
