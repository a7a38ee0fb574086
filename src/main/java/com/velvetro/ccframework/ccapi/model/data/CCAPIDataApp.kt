/*
 * Models one app record read from JSON. Scalar fields are handled by the base class's shallow read
 * and write, while the languages array and the live_app_ver_and_def object are built here into
 * CCAPIDataLanguage and CCAPIDataAppVerDef instances. toJSON writes both back the same way, and
 * findLanguage looks up a parsed language by its code.
 */
package com.velvetro.ccframework.ccapi.model.data

import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

class CCAPIDataApp(jso: JSONObject) : JsonableBase() {
    var age_range: String = ""
    var support_email: String = ""
    var tags: String = ""
    var url_scheme: String = ""
    var name: String = ""
    var icon: Int = 0
    var active: Boolean = false
    var client_id: Int = 0
    var modified: Long = 0
    var modified_by: Int = 0
    var added: Long = 0
    var org_code: String = ""
    var live_app_ver_and_id: String = ""
    var live_app_ver_and_def: CCAPIDataAppVerDef? = null
    var languages: MutableList<CCAPIDataLanguage> = ArrayList()

    init {

        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            this.fromJSONShallow(jso)

            // Languages are replaced only when the key exists. An error partway through keeps the
            // languages parsed so far and skips live_app_ver_and_def.
            if (jso.has(PROP_LANGUAGES)) {
                val lngARef = jso.getJSONArray(PROP_LANGUAGES)
                this.languages = ArrayList()
                var i = 0
                val end = lngARef.length()
                while (i < end) {
                    val lobj = lngARef.getJSONObject(i)
                    val lngdata = CCAPIDataLanguage(lobj)
                    this.languages.add(lngdata)
                    i++
                }
            }

            if (jso.has(PROP_LIVE_APP_VER_DEF)) {
                val lapv = jso.getJSONObject(PROP_LIVE_APP_VER_DEF)
                this.live_app_ver_and_def = CCAPIDataAppVerDef(lapv)
            }
        } catch (e: Exception) {
            // Errors are printed and swallowed, so the constructor never throws on bad JSON.
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = this.toJSONShallow()

            val lngARef = JSONArray()
            for (lang in this.languages) {
                val lobj = lang.toJSON()
                lngARef.put(lobj)
            }
            jso.put(PROP_LANGUAGES, lngARef)

            // The definition is written only when set, while languages is always written, as an
            // empty array if there are none.
            if (null != this.live_app_ver_and_def) {
                val lapv = this.live_app_ver_and_def?.toJSON()
                jso.put(PROP_LIVE_APP_VER_DEF, lapv)
            }

            return jso
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }

    fun findLanguage(langCode: String?): CCAPIDataLanguage? {
        if (null != langCode) {
            for (ld in this.languages) {
                // Case is ignored, so "EN" matches a lang of "en", and the first match wins. A
                // null code or no match logs an error and returns null.
                if ( langCode.equals(ld.lang, ignoreCase = true) ) {
                    return ld
                }
            }
        }

        Log.e(TAG, "findLanguage():: unable to find language")
        return null
    }

    companion object {
        private val TAG = "CCAPIDataApp"

        private val PROP_LANGUAGES = "languages"
        private val PROP_LIVE_APP_VER_DEF = "live_app_ver_and_def"
    }

}
