/*
 * Holds one disposition question read from JSON and keeps a reference to its owning
 * SCTopic_Disposition. seq and isUrgentCare have private setters, so only fromJSON sets them. Each
 * keeps its default (0 or false) when its key is absent.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Disposition_Q(jso: JSONObject, val topicDisposition: SCTopic_Disposition) : JsonableBase() {
    var id: String? = null
    var text: String? = null
    var firstaidid: String? = null
    var firstaidtitle: String? = null
    var telemedicine: String? = null
    var seq: Int = 0
        private set
    var isUrgentCare: Boolean = false
        private set

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_SEQUENCE))
                // Parsed from a string. If parsing fails, the exception also skips the urgentcare
                // read.
                seq = jso.getString(PROP_SEQUENCE).toInt()
            if (jso.has(PROP_URGENTCARE))
                isUrgentCare = jso.getBoolean(PROP_URGENTCARE)
        }
        catch (ex : Exception) {
            ex.printStackTrace()
        }
    }
    companion object {
        protected const val PROP_SEQUENCE = "sequence"
        protected const val PROP_URGENTCARE = "urgentcare"
    }
}
