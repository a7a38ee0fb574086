/*
 * Null-safe extension wrappers over the JSON file helpers: with a null activity, reading returns
 * null and writing does nothing.
 */
@file:JvmName("ACHostActivityKt")

package com.velvetro.acframework

import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON

import org.json.JSONObject

fun ACHostActivity?.getFileJson(fileName: String): JSONObject? {
    return if (this != null) getFileJSON(this, fileName) else null
}

fun ACHostActivity?.putFileJson(fileName: String, jso: JSONObject) {
    if (this != null) {
        putFileJSON(this, fileName, jso)
    }
}
