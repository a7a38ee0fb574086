/*
 * Holds one title entry parsed from a JSON object at construction, together with its keywords, and
 * orders entries by title so that lists of them can be sorted.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCPAMTitle constructor(jso: JSONObject) : JsonableBase(), Comparable<Any> {

	var title: String? = null
	var id: String? = null
	var category: String? = null
	var system: String? = null
	val keywords: MutableList<String> = ArrayList()

	init {
		fromJSON(jso)
	}

	override fun fromJSON(jso: JSONObject) {
		try {
			// fromJSONShallow from JsonableBase runs first; an exception from it or from the
			// keyword loop is only printed, leaving whatever was set before it.
			fromJSONShallow(jso)

			if (jso.has(PROP_KEYWORDS)) {
				val jsonKeywords = jso.getJSONArray(PROP_KEYWORDS)
				// Cleared only when the key exists, so a call without "keywords" keeps the
				// previous list.
				keywords.clear()
				for (index in 0 until jsonKeywords.length()) {
					keywords.add(jsonKeywords.getString(index))
				}
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
		}
	}

	/**
	 * Orders by title, a null title before any other. An object that is not an SCPAMTitle
	 * compares as equal (0).
	 */
	override fun compareTo(o: Any): Int {
		if (o is SCPAMTitle) {
			val compareTitle = o.title
			if (compareTitle != null) {
				return this.title?.compareTo(compareTitle) ?: -1
			}
			return if (this.title == null) 0 else 1
		}
		return 0
	}

	companion object {

		protected const val PROP_KEYWORDS = "keywords"

	}
}
