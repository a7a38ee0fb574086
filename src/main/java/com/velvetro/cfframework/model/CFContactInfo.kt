/*
 * Holds one contact record with an id, a timestamp, a type and a title, filled from a JSONObject
 * through fromJSON or left at their defaults.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFContactInfo : JsonableBase
{
    var contact_id: Long = 0
    var date: Long = 0L
    var type: String =""
    var title: String = ""

    constructor() {}
    constructor(jso: JSONObject)
    {
        fromJSON(jso)
    }

    override fun toString() = "${contact_id} : ${type} : ${title} : ${date}"

}
