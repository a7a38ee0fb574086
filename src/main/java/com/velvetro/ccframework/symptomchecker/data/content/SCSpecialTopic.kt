package com.velvetro.ccframework.symptomchecker.data.content

import org.json.JSONObject

/**
 * A page of the symptom checker that is not a triage topic: a special topic, a parent-advice
 * topic or a first-aid topic, e.g. {"id": "301", "title": "Choking", "text": "<p>...</p>"}.
 */
class SCSpecialTopic(jso: JSONObject) {
    private val topicId: String? = jso.optString("id", null)
    private val topicTitle: String? = jso.optString("title", null)
    val text: String? = jso.optString("text", null)

    fun getId(): String? = topicId

    fun getTitle(): String? = topicTitle
}
