/*
 * Extends ACAlert parsing so that, after the base fields, the alert's "buttons" array is also read
 * into CCAPIElement objects.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACAlert

import org.json.JSONObject

class CCAPIAlert(host: ACHostActivity) : ACAlert(host) {

    val ccButtons = mutableListOf<CCAPIElement>()

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        if (jso.has(PROP_BUTTONS)) {
            val jsaButtons = jso.getJSONArray(PROP_BUTTONS)
            // The list is cleared only when the key is present, so JSON without buttons keeps
            // earlier buttons, while JSON with them replaces them in array order.
            ccButtons.clear()
            for (i in 0 until jsaButtons.length()) {
                val ccbutton = CCAPIElement()
                val jsoButton = jsaButtons.getJSONObject(i)

                ccbutton.fromJSON(jsoButton)
                ccButtons.add(ccbutton)
            }
        }
    }

    companion object {
        private const val PROP_BUTTONS = "buttons"
    }
}
