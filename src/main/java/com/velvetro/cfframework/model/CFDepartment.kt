/*
 * Holds a department record with an id, names, titles, an external id and four custom strings; the
 * JSONObject constructor fills them through fromJSON, otherwise the defaults stay.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFDepartment : JsonableBase
{
    var id: Long = 0
    var name: String = ""
    var description: String = ""
    var title: String = ""
    var short_title: String = ""
    var ext_id: String = ""
    var cust1: String = ""
    var cust2: String = ""
    var cust3: String = ""
    var cust4: String = ""

    constructor() {}
    constructor(jso: JSONObject)
    {
        fromJSON(jso)
    }
}
