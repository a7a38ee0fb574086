package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFInsurance : JsonableBase
{
    var id: Long = 0
    var code: String? = null
    var name: String = ""

    constructor() {}
    constructor(jso: JSONObject)
    {
        fromJSON(jso)
    }

    // The shown name; "" for the empty instance that means no insurance chosen.
    override fun toString() = name
}
