/*
 * Builds a topic from JSON whose fields sit under a "topic" object, turning nested objects and
 * arrays into SCTopic_* parts and string lists. Parsing happens once in init; the content provider
 * goes to the advice part and the topic itself to each disposition. Each array is parsed in its
 * own try, so a bad array skips only its remaining items. A failure outside those blocks ends
 * parsing, keeping the fields read so far.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONException
import org.json.JSONObject

class SCTopic constructor(jso: JSONObject, val cp: SCContentProvider ) : JsonableBase() {

	var title: String? = null
	var id: String? = null
	/**
	 * altTopic, definition and advice have private setters, so only fromJSON assigns them, and
	 * they stay null when their key is absent.
	 */
	var altTopic: SCTopic_AltTopic? = null
		private set
	var definition: SCTopic_Def? = null
		private set
	var isPediatric: Boolean = false
	var gender: String? = null
	var disclaimer: String? = null
	var copyright: String? = null
	var advice: SCTopic_Advice? = null
		private set
	var background: String? = null
	val firstAid: MutableList<SCTopic_FirstAid> = ArrayList()
	val images: MutableList<SCTopic_Image> = ArrayList()
	val dispositions: MutableList<SCTopic_Disposition> = ArrayList()
	val bodyareas: MutableList<String> = ArrayList()

	init {
		fromJSON(jso)
	}

	override fun fromJSON(jso: JSONObject) {

		try {
			// A missing "topic" key throws here, so every field keeps its default.
			val json = jso.getJSONObject("topic")
			fromJSONShallow(json)

			if (json.has(PROP_ALT_TOPICS)) {
				val joAltTopic = json.getJSONObject(PROP_ALT_TOPICS)
				altTopic = SCTopic_AltTopic(joAltTopic)
			}

			if (json.has(PROP_DEFINITION)) {
				val joDefinition = json.getJSONObject(PROP_DEFINITION)
				definition = SCTopic_Def(joDefinition)
			}

			if (json.has(PROP_PEDIATRIC)) {
				// Read before advice because SCTopic_Advice receives isPediatric at construction.
				isPediatric = json.getBoolean(PROP_PEDIATRIC)
			}

			if (json.has(PROP_ADVICE)) {
				val joAdvice = json.getJSONObject(PROP_ADVICE)
				advice = SCTopic_Advice(joAdvice, isPediatric, cp)
			}



			if (json.has(PROP_BODY_AREAS)) {
				try {
					val jaBodyareas =
						json.getJSONArray(PROP_BODY_AREAS)
					bodyareas.clear()
					// A zero-length array gives the empty range 0..-1, so the list is just
					// cleared.
					for(i in   0..jaBodyareas.length() - 1) {
						bodyareas.add(jaBodyareas.getString(i))
					}

				} catch (ex: JSONException) {
					// Items added before the failure stay in the list, since it was cleared first.
					Log.e(TAG, TAG + " " + ex.message)
				}

			}

			if (json.has(PROP_DISPOSITIONS)) {
				try {
					val jaDispo = json.getJSONArray(PROP_DISPOSITIONS)
					dispositions.clear()
					for(i in   0..jaDispo.length() - 1) {
						val joDispo = jaDispo.getJSONObject(i)

						// The topic is passed while still being parsed: firstAid and images are
						// filled only after the dispositions.
						dispositions.add(SCTopic_Disposition(joDispo, this))
					}
				} catch (ex: JSONException) {
					Log.e(TAG, TAG + " " + ex.message)
				}

			}

			if (json.has(PROP_FIRST_AID)) {
				try {
					val jaFirstAid = json.getJSONArray(PROP_FIRST_AID)
					firstAid.clear()
					for(i in   0..jaFirstAid.length() - 1) {
						firstAid.add(SCTopic_FirstAid(jaFirstAid.getJSONObject(i)))
					}
				} catch (ex: JSONException) {
					Log.e(TAG, TAG + " " + ex.message)
				}

			}

			if (json.has(PROP_IMAGES))  {

				try {
					val jaImages = json.getJSONArray(PROP_IMAGES)
					images.clear()
					for(i in   0..jaImages.length() - 1) {
						images.add(SCTopic_Image(jaImages.getJSONObject(i)))
					}
				} catch (ex: JSONException) {
					Log.e(TAG, TAG + " " + ex.message)
				}

			}



		} catch (ex: Exception) {
			ex.printStackTrace()
		}

	}

	companion object {
		protected const val PROP_ALT_TOPICS = "alternatetopics"
		protected const val PROP_DEFINITION = "definition"
		protected const val PROP_PEDIATRIC = "pediatric"
		protected const val PROP_ADVICE = "advice"
		protected const val PROP_BODY_AREAS = "bodyareas"
		protected const val PROP_DISPOSITIONS = "dispositions"
		protected const val PROP_FIRST_AID = "firstaid"
		protected const val PROP_IMAGES = "images"

		const val TAG = "SCTopic"
	}

}
