/*
 * Reads a definition from JSON, copying each entry of the detail array into details in array
 * order. Errors are printed rather than thrown, so a failure part-way through ends the loop and
 * keeps the entries read before it.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Def(jso: JSONObject) : JsonableBase() {
    var header: String? = null
    val details : MutableList<String> = ArrayList()

    init {
        fromJSON(jso)
    }
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_DETAIL)) {
                val jsonArray = jso.getJSONArray(PROP_DETAIL)
                details.clear()
                for (i in 0 until jsonArray.length()) {
                    details.add(jsonArray.getString(i))
                }
            }
        }
        catch (ex : Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_DETAIL = "detail"
    }
}
