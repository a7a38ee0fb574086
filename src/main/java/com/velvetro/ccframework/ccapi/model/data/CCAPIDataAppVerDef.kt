package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * An app release that a content version needs, e.g. {"versionString": "5.1.1"}.
 */
class CCAPIDataAppVerDef(jso: JSONObject) : JsonableBase() {
    var versionString: String? = null

    init {
        fromJSON(jso)
    }
}
