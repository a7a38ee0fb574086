/*
 * Builds one body area from JSON: after the base class's shallow read it sets order, derives an
 * image name from id and maps an age string onto BodyAreaAge. showForPeds and showForAdults then
 * filter by that age. Errors while reading or writing are printed and swallowed, so bad input
 * leaves defaults instead of throwing.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCBodyArea(jso: JSONObject) : JsonableBase() {
    enum class BodyAreaAge {CHILD, ADULT, BOTH}

    var order = 0
    var imgName: String? = null
    var title: String? = null
    var id: String? = null
    /**
     * Stays BOTH unless the JSON age is "child" or "adult" in any letter case; other strings leave
     * it unchanged.
     */
    var age = BodyAreaAge.BOTH

    init {
        fromJSON(jso)
    }

    fun showForPeds(): Boolean {
        return age == BodyAreaAge.CHILD || age == BodyAreaAge.BOTH
    }

    fun showForAdults(): Boolean {
        return age == BodyAreaAge.ADULT || age == BodyAreaAge.BOTH
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ORDER)) {
                order = jso.getInt(PROP_ORDER)
            }
            if (jso.has(PROP_ID)) {
                // image name is "ba_" plus the id, cut at the first space
                imgName = "ba_" + jso.getString(PROP_ID)
                // The "ba_" prefix has no space, so a space that is found sits at index 3 or
                // later; id "head neck" gives "ba_head".
                val length = imgName!!.indexOf(' ')
                if (length > 0) imgName = imgName!!.substring(0, imgName!!.indexOf(' '))
            }
            if (jso.has(PROP_AGE)) {
                when {
                    "child".equals(jso.getString(PROP_AGE), ignoreCase = true) -> {
                        age = BodyAreaAge.CHILD
                    }
                    "adult".equals(jso.getString(PROP_AGE), ignoreCase = true) -> {
                        age = BodyAreaAge.ADULT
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
            jso.put(PROP_ORDER, order)
            // Adds order and age to whatever toJSONShallow returns; any exception returns an empty
            // object instead.
            jso.put(PROP_AGE, age)
            return jso
        }
        catch (ex  :Exception) {
            ex.printStackTrace()
            return JSONObject()
        }
    }

    companion object {
        protected const val PROP_ID = "id"
        protected const val PROP_TITLE = "title"
        protected const val PROP_AGE = "age"
        protected const val PROP_ORDER = "order"
    }
}
