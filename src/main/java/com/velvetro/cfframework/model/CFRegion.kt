/*
 * Holds a region's name and ordinal; the name stays null until it is set or filled by fromJSON.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFRegion : JsonableBase
{
    var name: String? = null
    var ordinal: Int = 0

    constructor()
    {
    }

    constructor(jso: JSONObject)
    {
        fromJSON(jso)
    }
}
