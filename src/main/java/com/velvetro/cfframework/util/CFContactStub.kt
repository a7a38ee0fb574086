/*
 * Holds a small favorite entry (string id, title and subtitle) that CFPrefsHelper writes into
 * shared preferences and reads back.
 */
package com.velvetro.cfframework.util

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFContactStub : JsonableBase
{
    var id: String = ""
    var title: String = ""
    var subtitle: String = ""

    constructor() {
    }

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }
}
