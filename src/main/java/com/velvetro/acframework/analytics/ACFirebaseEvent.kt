/*
 * Holds an analytics event name plus a Bundle of string parameters, and can fill that Bundle from
 * JSON. The JSON constructor starts with an empty name, then fromJSON copies each entry of the
 * bundle array as a string key and value.
 */
package com.velvetro.acframework.analytics

import android.os.Bundle
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class ACFirebaseEvent(var name: String): JsonableBase() {
    /**
     * The primary constructor, including the bundle initializer below, runs before this body, so
     * fromJSON writes into a Bundle that already exists.
     */
    constructor(jso: JSONObject): this("") {
        fromJSON(jso)
    }

    var bundle: Bundle = Bundle()

    override fun fromJSON(jso: JSONObject) {
        try {
            // read the top-level properties first
            fromJSONShallow(jso)
            if (jso.has(PROP_BUNDLE)) {
                // the bundle is an array of name/value objects
                val jArray: JSONArray = jso.getJSONArray(PROP_BUNDLE)
                val aSize: Int = jArray.length()
                for (i in 0 until aSize) {
                    val key = jArray.getJSONObject(i).getString(PROP_PARAMETER_NAME)
                    val value = jArray.getJSONObject(i).getString(PROP_PARAMETER_VALUE)
                    bundle.putString(key, value)
                }
            }
        } catch (e: Exception) {
            // Any failure, such as an entry missing its name or value key, stops parsing here;
            // entries copied before it stay in the bundle.
            e.printStackTrace()
        }
    }

    companion object {
        val TAG = "ACFirebaseEvent"
        val PROP_BUNDLE = "bundle"
        val PROP_PARAMETER_NAME = "name"
        val PROP_PARAMETER_VALUE = "value"
    }
}
