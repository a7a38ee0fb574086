/*
 * Shows a screen titled from a string resource, with the hoursText HTML rendered as styled text in
 * its body.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment

class CFHoursFragment : CCBaseFragment() {

    /**
     * HTML text shown in the hours view.
     */
    var hoursText: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        title = getString(R.string.hours_title)
        val v = inflater.inflate(R.layout.fragment_hours, container, false)
        val hoursTextField = v.findViewById<View>(R.id.hoursTextView) as TextView
        // hoursText is read only here, so it must be assigned before the view is created; later
        // assignments do not change the text already shown.
        hoursTextField.text = Html.fromHtml(hoursText, Html.FROM_HTML_MODE_LEGACY)
        return v
    }
}
