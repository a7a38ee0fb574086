package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * One tutorial page of config/onboarding.json: title, message and the image file for Android
 * (looked up under config/tutorial).
 */
class ACViewPage(jso: JSONObject) : JsonableBase() {
    var title: String? = null
    var message: String? = null
    var image_and: String? = null

    init {
        fromJSON(jso)
    }
}
