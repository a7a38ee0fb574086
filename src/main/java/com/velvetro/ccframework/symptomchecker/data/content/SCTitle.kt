/*
 * Holds a title entry parsed from JSON at construction: shallow fields via JsonableBase, then a
 * gender default, two flags, and the body area and keyword lists.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTitle(jso: JSONObject) : JsonableBase() {

	var title: String? = null
	var id: String? = null
	var isSpecialtopic: Boolean = false
	var isPediatric: Boolean = false
	var gender: String? = null
	val bodyAreas: MutableList<String> = ArrayList()
	val keywords: MutableList<String> = ArrayList()

	init {
		fromJSON(jso)
	}

	override fun fromJSON(jso: JSONObject) {
		try {
			fromJSONShallow(jso)

			// Defaults
			if (gender == null) {
				// Set after the shallow read, so it applies only when that read left gender null.
				gender =  "B"
			}

			if (jso.has(PROP_SPECIAL_TOPIC)) {
				// org.json getBoolean throws on a value it cannot read as a boolean; the outer
				// catch then prints the exception, and body areas and keywords are not read.
				isSpecialtopic = jso.getBoolean(PROP_SPECIAL_TOPIC)
			}
			if (jso.has(PROP_PEDIATRIC)) {
				isPediatric = jso.getBoolean(PROP_PEDIATRIC)
			}

			if (jso.has(PROP_BODY_AREAS)) {
				val jsonBodyAreas = jso.getJSONArray(PROP_BODY_AREAS)
				// As with keywords, a list is cleared only when its key is present, so an absent
				// key keeps the earlier contents.
				bodyAreas.clear()
				for (index in 0 until jsonBodyAreas.length()) {
					bodyAreas.add(jsonBodyAreas.getString(index))
				}
			}

			if (jso.has(PROP_KEYWORDS)) {
				val jsonKeywords = jso.getJSONArray(PROP_KEYWORDS)
				keywords.clear()
				for (index in 0 until jsonKeywords.length()) {
					keywords.add(jsonKeywords.getString(index))
				}
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
		}
	}

	companion object {

		protected const val PROP_SPECIAL_TOPIC = "specialtopic"
		protected const val PROP_PEDIATRIC = "pediatric"
		protected const val PROP_BODY_AREAS = "bodyareas"
		protected const val PROP_KEYWORDS = "keywords"

	}

}
