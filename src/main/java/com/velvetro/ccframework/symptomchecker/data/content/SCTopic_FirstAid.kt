package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A first-aid topic that a symptom topic points to: {"id": "301", "title": "Choking"}.
 */
class SCTopic_FirstAid(jso: JSONObject) : JsonableBase() {
    var id: String? = null
    var title: String? = null

    init {
        fromJSON(jso)
    }
}
