package com.velvetro.acframework.json

import org.json.JSONObject

/**
 * An object that maps itself to and from JSON.
 *
 * @see com.velvetro.acframework.json.JsonableBase
 */
interface Jsonable {
    fun toJSON(): JSONObject
    fun fromJSON(jso: JSONObject)
}
