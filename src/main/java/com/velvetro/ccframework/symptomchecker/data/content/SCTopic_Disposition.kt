/*
 * Models a disposition read from JSON: a numeric level plus a list of SCTopic_Disposition_Q
 * entries, each built with a back-reference to this object. size, get and getById give indexed or
 * id-based access to that list. fromJSON runs from init, so the field initialisers must stay above
 * the init block or the list would not exist yet when it is filled.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Disposition(jso: JSONObject, val topic : SCTopic) : JsonableBase() {
    /**
     * Stays 0 when the JSON has no level, which matches none of the LEVEL_ constants.
     */
    var level : Int = 0
        private set
    var text: String = ""
    val questions : MutableList<SCTopic_Disposition_Q> = ArrayList()

    init {
        fromJSON(jso)
    }

    fun size(): Int {
        return questions.size
    }

    operator fun get(i: Int): SCTopic_Disposition_Q {
        return questions[i]
    }

    fun getById(id: String): SCTopic_Disposition_Q? {
        var i = 0
        val len = questions.size
        while (i < len) {
            if (questions[i].id.equals(id)) {
                return questions[i]
            }
            i++
        }
        return null
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_LEVEL))
                // The level is read as a string and parsed, so "90" gives 90
                // (LEVEL_CALL_DR_NOW_OR_GOTO_ER). A value that does not parse throws, and the
                // catch then skips reading the questions as well.
                this.level = jso.getString(PROP_LEVEL).toInt()
            if (jso.has(PROP_QUESTIONS)) {
                val jsonArray = jso.getJSONArray(PROP_QUESTIONS)
                questions.clear()
                for (i in 0 until jsonArray.length()) {
                    questions.add(SCTopic_Disposition_Q(jsonArray.getJSONObject(i), this))
                }
            }
        }
        catch (ex : Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        const val LEVEL_SELFCARE : Int = 10
        const val LEVEL_CALL_DENTOFF : Int = 19
        const val LEVEL_CALL_DOCOFF : Int = 20
        const val LEVEL_CALL_DENT24HR : Int = 64
        const val LEVEL_CALL_DOC24HR : Int = 65
        const val LEVEL_CALL_POISON_CENTER : Int = 85
        const val LEVEL_CALL_DENT_DOC : Int = 89
        const val LEVEL_CALL_DR_NOW_OR_GOTO_ER : Int = 90
        const val LEVEL_CALL_ER_NOW : Int = 93
        const val LEVEL_GOTO_LABOR_DELIVERY : Int = 94
        const val LEVEL_GOTO_ER : Int = 95
        const val LEVEL_CALL911 : Int = 100

        protected const val PROP_LEVEL = "level"
        protected const val PROP_QUESTIONS = "questions"
    }
}
