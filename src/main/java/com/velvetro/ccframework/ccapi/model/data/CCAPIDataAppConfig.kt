/*
 * Holds two app config values, which the base class's fromJSON fills from the given JSON object at
 * construction.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CCAPIDataAppConfig(jso: JSONObject) : JsonableBase() {

    var omit_initial_disclaimer: String? = null
    var privacy_policy_url: String? = null

    init {

        fromJSON(jso)
    }


}
