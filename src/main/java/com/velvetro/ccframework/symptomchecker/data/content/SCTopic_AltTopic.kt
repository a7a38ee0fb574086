/*
 * Builds a topic's alternate-topic group from JSON. After the shallow read, each object in the
 * alternatetopic array becomes one SCTopic_AltTopic_Alternate in altTopics, in array order. A
 * parse error is printed and swallowed, so construction never throws and may leave the list partly
 * filled.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_AltTopic(jso: JSONObject) : JsonableBase() {
    var header: String? = null
    val altTopics : MutableList<SCTopic_AltTopic_Alternate> = ArrayList()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ALT_TOPICS)) {
                val jsonArray = jso.getJSONArray(PROP_ALT_TOPICS)
                altTopics.clear()
                for (i in 0 until jsonArray.length()) {
                    altTopics.add(SCTopic_AltTopic_Alternate(jsonArray.getJSONObject(i)))
                }
            }
        }
        catch (ex : Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_ALT_TOPICS = "alternatetopic"
    }
}
