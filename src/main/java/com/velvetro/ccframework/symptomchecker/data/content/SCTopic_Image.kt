/*
 * Describes one topic image read from JSON; besides the shallow read, only the top4 flag is parsed
 * explicitly.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Image(jso: JSONObject) : JsonableBase() {
    var id: String? = null
    var thumbref: String? = null
    var title: String? = null
    var isTop4 = false

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // isTop4 stays false when the key is missing or getBoolean throws, since the error is
            // only printed.
            if (jso.has(PROP_TOP4)) {
                isTop4 = jso.getBoolean(PROP_TOP4)
            }
        }
        catch (ex : Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_TOP4 = "top4"
    }
}
