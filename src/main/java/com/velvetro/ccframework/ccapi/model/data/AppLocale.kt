/*
 * Holds one locale entry filled from JSON when it is built, and turns its ccapi and scapi strings
 * into Locale objects, passing an empty string when a value is null.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import java.util.Locale

import org.json.JSONObject

class AppLocale(jso: JSONObject) : JsonableBase() {
    var ccapi_locale: String? = null
    var scapi_locale: String? = null
    var scapi_ver: String? = null
    var timestamp: Long = 0

    init {
        this.fromJSON(jso)
    }

    fun getCc_locale(): Locale {
        return localeFromString(this.ccapi_locale ?: "")
    }

    fun getSc_locale(): Locale {
        return localeFromString(this.scapi_locale ?: "")
    }
}
