/*
 * Holds an alert read from JSON: a title, message, style, icon, timeout and a list of
 * ActionElement buttons. Simple fields come from the base fromJSON, and the buttons array is
 * parsed here, each button getting this alert's host.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

open class ACAlert(val host: ACHostActivity) : JsonableBase() {
        companion object {
                const val TAG = "ACAlert"
                const val PROP_BUTTONS = "buttons"
        }

        var timeout: Long = 0L
        var title = ""
        var message = ""
        /**
         * Open, so a subclass can supply its own list; fromJSON clears and fills whichever list
         * this returns.
         */
        open val buttons: MutableList<ACActionElement> = mutableListOf()
        var style = ""
        var cancel_button_title = "Cancel"
        var icon = ""



        override fun fromJSON(jso: JSONObject) {
                super.fromJSON(jso)
                // Without the key, the buttons already there are kept. With it, they are replaced
                // in array order.
                if(jso.has(PROP_BUTTONS)) {
                        val jsa = jso.getJSONArray(PROP_BUTTONS)
                        buttons.clear()
                        for(i in 0 until jsa.length()) {
                                val ae = ACActionElement(host)
                                ae.fromJSON(jsa.getJSONObject(i))
                                buttons.add(ae)
                        }

                }
        }


}
