/*
 * Reads a first-aid entry: after the base class's shallow read it collects the "keywords" array as
 * strings and then the "lifethreatening" flag. A failure while reading keywords leaves the flag
 * unread, and errors are printed, not thrown.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCFirstAid(jso: JSONObject) : JsonableBase() {

    var title: String? = null
    var id: String? = null
    var thumbref: String? = null
    var isLifethreatening:Boolean = false
    val keywords:MutableList<String> = mutableListOf()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has( PROP_KEYWORDS)) {
                val jsa = jso.getJSONArray( PROP_KEYWORDS)
                // Replaced only when the key is present; otherwise the list keeps what it had,
                // which is empty on construction.
                keywords.clear()
                for (i in 0 until jsa.length())
                {
                    keywords.add(jsa.getString(i))
                }
            }
            if (jso.has( PROP_LIFE_THREATENING)) {
                // The org.json getBoolean also accepts the strings "true" and "false" in any case
                // and throws on other values, which the catch swallows.
                isLifethreatening = jso.getBoolean( PROP_LIFE_THREATENING)
            }
        } catch (ex : Exception) {
            ex.printStackTrace()
        }

    }

    companion object {
        protected const val PROP_KEYWORDS = "keywords"
        protected const val PROP_LIFE_THREATENING = "lifethreatening"
    }
}
