package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFCity : JsonableBase
{
    var name: String = ""

    constructor() {}
    constructor(jso: JSONObject)
    {
        fromJSON(jso)
    }

    // "" for the empty instance that means no city chosen.
    override fun toString() = name
}
