/*
 * Holds one selectable entry: an id, a layout and an action, read from and written to JSON. Simple
 * fields go through the shallow helpers of JsonableBase. The nested layout and action are built by
 * hand, and the action is given the host passed in at construction.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACActionElement(val host: ACHostActivity) : JsonableBase() {
        @JsonIgnore var isSelected = false
        var id: String? = null
        var layout: ACElementLayout? = null
        var action: ACAction? = null

        /**
         * Falls back to a new plain ACAction when no action was parsed or its subclassAction is
         * null, so callers always get an action.
         */
        fun getAction(host: ACHostActivity) : ACAction {

                return action?.subclassAction ?: ACAction(host)
        }

        companion object {
                private var PROP_LAYOUT = "layout"
                private var PROP_ACTION = "action"
        }

        /**
         * A key that is missing leaves the field as it was. An exception partway through is only
         * printed, so the object can be left partly filled.
         */
        override fun fromJSON(jso: JSONObject) {
                try {
                        fromJSONShallow(jso)
                        if(jso.has(PROP_LAYOUT)) {
                                layout = ACElementLayout()
                                layout?.fromJSON(jso.getJSONObject(PROP_LAYOUT))
                        }
                       if(jso.has(PROP_ACTION)) {
                               // The nested action is created with this element's host, not with
                               // the host parameter of getAction.
                               action = ACAction(host)
                               action?.fromJSON(jso.getJSONObject(PROP_ACTION))
                       }
                } catch (e:Exception) {
                        e.printStackTrace()
                }
        }

        /**
         * On any failure the result is an empty JSONObject, not the partial one.
         */
        override fun toJSON(): JSONObject {

                try {
                        val jso = toJSONShallow()
                        if(layout != null) {
                                jso.put(PROP_LAYOUT, layout?.toJSON())
                        }
                        if(action != null) {
                                jso.put(PROP_ACTION, action?.toJSON())
                        }
                        return jso

                } catch (e: Exception) {
                        e.printStackTrace()
                }
                return JSONObject()
        }
}
