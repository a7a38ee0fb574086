/*
 * Holds a file name and its modified time, filled from the given JSON object at construction.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CCAPIDataFile(jso: JSONObject) : JsonableBase() {
    var modified: Long = 0
    var file: String = ""

    init {

        fromJSON(jso)
    }
}
