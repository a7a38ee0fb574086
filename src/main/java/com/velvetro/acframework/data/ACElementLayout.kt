/*
 * Holds the visible parts of an element (title, subtitle, icon background, icon, disclosure and
 * image) and converts them to and from JSON. Plain fields go through the inherited shallow
 * conversion, and the two icon objects are handled as nested JSON objects.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACElementLayout : JsonableBase() {

	// Visible
	var title: String? = null
	var subtitle: String? = null
	var iconBackground: String? = null
    var icon: ACActionLayoutIcon? = null
	var disclosure: ACActionLayoutIcon? = null
	var image: String? = null


	// Set Disclosure Info
	fun setDisclosureInfo(fontName:String, iconName:String, iconChar:String, htmlColor:String):ACElementLayout {
		// Replaces any existing disclosure icon, and the method returns this so calls can be
		// chained.
		disclosure = ACActionLayoutIcon().let{
			it.font = fontName
			it.name = iconName
			it.character = iconChar
			it.color = htmlColor
			it
		}
		return this
	}


	override fun fromJSON(jso: JSONObject) {
		try {
			fromJSONShallow(jso)

			// Each nested icon is read only when its key is present; otherwise the current value
			// is kept.
			if (jso.has(PROP_ICON)) {
				icon = ACActionLayoutIcon()
				if (icon != null) {
					icon!!.fromJSON(jso.getJSONObject(PROP_ICON))
				}
			}

			if (jso.has(PROP_DISCLOSURE)) {
				disclosure = ACActionLayoutIcon()
				if (disclosure != null) {
					disclosure!!.fromJSON(jso.getJSONObject(PROP_DISCLOSURE))
				}
			}

		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun toJSON(): JSONObject {
		try {
			val jso = toJSONShallow()

			// JSONObject.put with a null value removes the key, so a missing icon or disclosure is
			// left out of the output.
			jso.put(PROP_ICON, if (icon != null) icon!!.toJSON() else null)
			jso.put(PROP_DISCLOSURE, if (disclosure != null) disclosure!!.toJSON() else null)
			
			return jso
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return JSONObject()
	}

	companion object {

		private val PROP_ICON = "icon"
		private val PROP_DISCLOSURE = "disclosure"
	}
}
