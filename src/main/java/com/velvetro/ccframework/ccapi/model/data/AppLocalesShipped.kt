/*
 * Keeps the list of shipped locales as AppLocale objects, one per element of a JSON
 * supported_locales array, and writes them back the same way. save and load hand "cc" and
 * "locales_shipped.json" to the base class, and updateLocale swaps the entry whose ccapi_locale
 * matches.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity

import org.json.JSONArray
import org.json.JSONObject

class AppLocalesShipped(jso: JSONObject) : JsonableBase() {
    var supported_locales: MutableList<AppLocale> = ArrayList()

    init {

        fromJSON(jso)
    }

    fun updateLocale(updatedLocale: AppLocale): Boolean {
        var i = 0
        val sz = supported_locales.size
        while (i < sz) {
            // Only the first match is replaced, and the new entry goes to the end, so list order
            // changes; with no match it returns false and adds nothing.
            if (updatedLocale.ccapi_locale == this.supported_locales[i].ccapi_locale) {
                this.supported_locales.removeAt(i)
                this.supported_locales.add(updatedLocale)
                return true
            }
            i++
        }

        return false
    }

    fun save(ccHost: CCHostActivity) {
        super.save(ccHost, "cc", "locales_shipped.json")
    }

    fun load(ccHost: CCHostActivity) {
        super.load(ccHost, "cc", "locales_shipped.json")
    }

    override fun fromJSON(jso: JSONObject) {

        try {
            this.fromJSONShallow(jso)

            // The list is rebuilt only when the key exists; otherwise the previous list stays as
            // it was.
            if (jso.has(PROP_SUPPORTED_LOCALES)) {
                val jsonArray = jso.getJSONArray(PROP_SUPPORTED_LOCALES)
                this.supported_locales = ArrayList(jsonArray.length())
                var i = 0
                val end = jsonArray.length()
                while (i < end) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val locale = AppLocale(jsonObject)
                    supported_locales.add(locale)
                    i++
                }
            }
        } catch (e: Exception) {
            // Any parse error is printed and swallowed, so locales read before the failing element
            // are kept.
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = this.toJSONShallow()
            val jsonArray = JSONArray()
            for (locale in supported_locales) {
                val jobj = locale.toJSON()
                jsonArray.put(jobj)
            }
            jso.put(PROP_SUPPORTED_LOCALES, jsonArray)
            return jso
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only when building failed, so callers get an empty object instead of an
        // exception.
        return JSONObject()
    }

    companion object {
        val TAG = "AppLocalesShipped"

        private val PROP_SUPPORTED_LOCALES = "supported_locales"
    }
}
