/*
 * Holds server base addresses and a free-form JSON object, loaded from a named file in the
 * "config" directory.
 */
package com.velvetro.acframework

import android.content.Context

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACEnvironment : JsonableBase() {

    companion object {
        private var DIRECTORY = "config"

        // JSON property names
        protected var PROP_ADDITIONAL = "additional"
    }

    public var authServerBase : String = ""
    public var apiServerBase : String = ""
    public var additional : JSONObject = JSONObject()


    /**
     * Returns this so that creation and loading can be chained.
     */
    fun load(ctx: Context, filename: String): ACEnvironment {
        load(ctx, DIRECTORY, filename)
        return this
    }


    /**
     * Errors are printed and swallowed. Fields already set by fromJSONShallow stay set, and
     * additional keeps its previous value.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            //  Handle non-JsonableBase fields of derived classes here
            if (jso.has(PROP_ADDITIONAL)) {
                additional = jso.getJSONObject(PROP_ADDITIONAL)
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
