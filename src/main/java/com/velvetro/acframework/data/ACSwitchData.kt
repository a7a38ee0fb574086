/*
 * Holds one switch's key, title and on/off state. It tracks through changed whether the state has
 * been set to a different value since construction. JSON conversion is delegated to the shallow
 * helpers, and toJSON falls back to an empty object when the helper returns null.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.Jsonable
import com.velvetro.acframework.json.fromJsonShallow
import com.velvetro.acframework.json.toJsonShallow

import java.lang.reflect.InvocationTargetException
import java.text.ParseException

import org.json.JSONException
import org.json.JSONObject

class ACSwitchData(key: String, title: String, shouldEnable: Boolean) : Jsonable {

    val key: String
    val title: String
    var enable: Boolean = false
        set(enable) {
            // changed is raised only when the value really differs, and the setter never clears
            // it: switching off and back on still leaves it true.
            if (!this.enable.equals(enable)) {
                changed = true
            }
            field = enable
        }

    var changed = false
        private set

    init {
        this.key = key
        this.title = title
        enable = shouldEnable
        // The initial assignment above may have raised the flag, for example when shouldEnable is
        // true, so it is reset and a new item starts unchanged.
        changed = false
    }

    @Throws(IllegalAccessException::class, ParseException::class, JSONException::class)
    override fun fromJSON(jso: JSONObject) {
        fromJsonShallow(this, jso)
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    override fun toJSON(): JSONObject {
        return toJsonShallow(this) ?: JSONObject()
    }
}
