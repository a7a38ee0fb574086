/*
 * Holds a specialty code and its description, which can be filled from a JSONObject by fromJSON.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFSpecialty : JsonableBase
{
    var code: String = ""
    var description: String = ""

    constructor() {}
    constructor(jso: JSONObject)
    {
        fromJSON(jso)
    }

    override fun toString(): String {
        // A blank description, such as "  ", falls back to the code for display.
        if (description.isBlank()) return code else return description
    }

    companion object {
        const val TAG = "Specialty"
    }
}
