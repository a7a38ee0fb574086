package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A topic to see instead of this one: {"id": "3", "title": "Cough"}.
 */
class SCTopic_AltTopic_Alternate(jso: JSONObject) : JsonableBase() {
    var id: String? = null
    var title: String? = null

    init {
        fromJSON(jso)
    }
}
