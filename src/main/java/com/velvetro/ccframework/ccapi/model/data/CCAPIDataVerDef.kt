/*
 * Holds one version definition read from a JSONObject. The constructor parses it once. The
 * inherited shallow methods handle the flat fields, while this class builds and writes the two
 * optional per-platform app-version definitions as nested objects.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CCAPIDataVerDef(jso: JSONObject) : JsonableBase() {
    var id: Int = 0
    var fw_ver_ios: String
    var fw_ver_and: String
    var app_ver_and: Int = 0
    var app_ver_ios: Int = 0
    var app_ver_and_def: CCAPIDataAppVerDef? = null
    var app_ver_ios_def: CCAPIDataAppVerDef? = null
    var modified: Long = 0
    var partial: Boolean = false

    /**
     * The two non-null strings get empty defaults before fromJSON runs, so they hold a value even
     * if parsing throws.
     */
    init {
        fw_ver_ios = ""
        fw_ver_and = ""
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // Each nested definition is optional, and an absent key leaves the matching field
            // null.
            if (jso.has(PROP_APP_VER_DEF_AND)) {
                val jsoValDefAnd = jso.getJSONObject(PROP_APP_VER_DEF_AND)
                app_ver_and_def = CCAPIDataAppVerDef(jsoValDefAnd)
            }
            if (jso.has(PROP_APP_VER_DEF_IOS)) {
                val jsoValDefIos = jso.getJSONObject(PROP_APP_VER_DEF_IOS)
                app_ver_ios_def = CCAPIDataAppVerDef(jsoValDefIos)
            }
        } catch (e:Exception) {
            // A failure is only printed, and fields set before it stay set, so the object may be
            // only partly filled.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            if (app_ver_and_def != null) {
                jso.put(PROP_APP_VER_DEF_AND, app_ver_and_def?.toJSON())
            }
            if (app_ver_ios_def != null) {
                jso.put(PROP_APP_VER_DEF_IOS, app_ver_ios_def?.toJSON())
            }
            return jso
        } catch (e:Exception) {
            e.printStackTrace()
        }

        // This is reached only when building the JSON threw, and callers then get an empty object
        // instead of an exception.
        return JSONObject()
    }

    companion object {
        private const val PROP_APP_VER_DEF_AND = "app_ver_and_def"
        private const val PROP_APP_VER_DEF_IOS = "app_ver_ios_def"
    }
}
