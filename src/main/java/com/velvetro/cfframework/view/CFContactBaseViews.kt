package com.velvetro.cfframework.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACShowMapAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContactBase

/**
 * Shows what a provider and a location have alike in [view]: the name, and the photo, call and map
 * buttons, which act on [c]; each one is hidden when [c] has nothing for it.
 */
internal fun showContactBase(view: View, host: CCHostActivity, c: CFContactBase) {
    view.findViewById<TextView>(R.id.txtName).text = c.short_title ?: c.title
    view.findViewById<ImageView>(R.id.photo).visibility = if (c.image_url.isNullOrBlank()) View.GONE else View.VISIBLE
    view.findViewById<TextView>(R.id.btn_call).apply {
        visibility = if (c.office_phone.isNullOrBlank()) View.GONE else View.VISIBLE
        setOnClickListener { ACDialAction(host).also { it.phone = c.office_phone }.execute() }
    }
    view.findViewById<TextView>(R.id.btn_map).apply {
        visibility = if (c.buildAddressDisplay.isBlank()) View.GONE else View.VISIBLE
        setOnClickListener { ACShowMapAction(host).also { it.title = c.title ?: ""; it.address = c.buildAddressDisplay }.execute() }
    }
}

/** Shows [text], or hides the view when there is none. */
internal fun TextView.showText(text: String?) {
    this.text = text
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}
