/*
 * Holds the body areas read from the "bodyareas" JSON array, each element built into an SCBodyArea
 * in array order, and writes them back as that array through each area's own toJSON. Indexed reads
 * return null outside the list rather than throwing.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

class SCBodyAreaList(jso: JSONObject) : JsonableBase() {

    private val bodyAreas = mutableListOf<SCBodyArea>()

    operator fun get(pos: Int): SCBodyArea? {
        return if (pos in bodyAreas.indices) bodyAreas[pos] else null
    }

    fun size(): Int {
        return bodyAreas.size
    }

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_BODYAREAS)) {
                val jsa = jso.getJSONArray(PROP_BODYAREAS)
                // Cleared only when the key is present, so an object without "bodyareas" keeps the
                // current contents; if an element fails to parse, the areas before it stay and the
                // rest are skipped.
                bodyAreas.clear()
                jsa.let {
                    for (i in 0 until it.length()) {
                        bodyAreas.add(SCBodyArea(it.getJSONObject(i)))
                    }
                }
            }
        } catch (ex : Exception) {
            ex.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            val jsa = JSONArray()
            for (bodyArea in bodyAreas) {
                jsa.put(bodyArea.toJSON())
            }
            jso.put(PROP_BODYAREAS, jsa)
            return jso
        } catch (ex: Exception) {
            ex.printStackTrace()
            // A failure also drops the shallow part and returns an empty object.
            return JSONObject()
        }
    }

    companion object {
        protected const val PROP_BODYAREAS = "bodyareas"
    }
}
