/*
 * Fills a text template by replacing fixed "{{ ... }}" placeholders with color values, localized
 * labels and a document height. The constructor reads colors and strings from the host activity
 * once, into fields that start with hard-coded defaults, and keeps the aspect ratio. stringReplace
 * then applies these values to any template passed in. Because the values are read only at
 * construction, a change in the host's colors or strings needs a new instance to take effect.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

/**
 * host is used only during init and is not kept; deviceAspectRatio is stored for stringReplace.
 */
class SCHomunculus constructor(private val deviceAspectRatio: CCHostActivity.CCAspectRatio, host: CCHostActivity) {

	/**
	 * homunculus_highlight, homunculus_face, homunculus_body and buttonHighlight_text are vals and
	 * keep these literals; every var here is overwritten in init, so its literal is only an
	 * initial value.
	 */
	private val homunculus_highlight = "#fff"
	private val homunculus_face = "#024379"
	private val homunculus_body = "#0275d8"
	private var homunculus_text = "#333092"
	private var button_text = "#FFFFFF"
	private var button_bg = "#333092"
	private val buttonHighlight_text = "#FFFFFF"
	private var buttonHighlight_bg = "#201673"
	private var zoom = "#333092"
	private var zoomHighlight = "#333092"
	private var skin = "Skin"
	private var select_a_bodyarea = "Select a Body Area"
	private var select_a_headarea = "Select a Head Area"
	private var head = "'Head'"
	private var bodyArea1 = ""

	init {
		homunculus_text = host.getHTMLColor("contentText")
		button_text = host.getHTMLColor("primaryContrast")
		button_bg = host.getHTMLColor("primary")
		buttonHighlight_bg = host.getHTMLColor("darkPrimary")
		zoom = host.getHTMLColor("primary")
		zoomHighlight = host.getHTMLColor("darkPrimary")
		skin = host.getString(R.string.label_skin)
		select_a_bodyarea = host.getString(R.string.label_select_body_area)
		select_a_headarea = host.getString(R.string.label_select_head_area)
		head = host.getString(R.string.label_head)
		// Empty when the host has no scContentProvider or it returns null, so the placeholder is
		// removed from the output rather than left in place.
		bodyArea1 = host.scContentProvider?.getBodyAreaText() ?: ""
	}

	fun stringReplace(inStr: String?): String? {
		if (inStr == null) {
			return null
		}
		// Each replace swaps every occurrence and runs on the output of the one before, so a
		// substituted value that itself contained a later key, such as a label holding "{{ head
		// }}", would be expanded too.
		var outStr = inStr
			.replace(homunculus_highlight_key, homunculus_highlight)
			.replace(homunculus_face_key, homunculus_face)
			.replace(homunculus_body_key, homunculus_body)
			.replace(homunculus_text_key, homunculus_text)
			.replace(button_text_key, button_text)
			.replace(button_bg_key, button_bg)
			.replace(buttonHighlight_text_key, buttonHighlight_text)
			.replace(buttonHighlight_bg_key, buttonHighlight_bg)
			.replace(zoom_key, zoom)
			.replace(zoomHighlight_key, zoomHighlight)
			.replace(skin_key, skin)
			.replace(select_a_bodyarea_key, select_a_bodyarea)
			.replace(select_a_headarea_key, select_a_headarea)
			.replace(head_key, head)
			.replace(bodyarea1_key, bodyArea1)

		// Document height depends on the device aspect ratio
		when (deviceAspectRatio) {
			CCHostActivity.CCAspectRatio.SHORT -> {
				outStr = outStr.replace(height_key, DOC_HEIGHT_SHORT)
			}
			CCHostActivity.CCAspectRatio.LONG -> {
				outStr = outStr.replace(height_key, DOC_HEIGHT_LONG)
			}
			CCHostActivity.CCAspectRatio.XLONG -> {
				outStr = outStr.replace(height_key, DOC_HEIGHT_XLONG)
			}
			else -> {
				// Any ratio other than LONG or XLONG gets the SHORT value; for example, LONG turns
				// every "{{ height }}" into "0.9".
				outStr = outStr.replace(height_key, DOC_HEIGHT_SHORT)
			}
		}
		return outStr
	}


	companion object {

		// PRIVATE:
		private const val height_key: String = "{{ height }}"

		private const val DOC_HEIGHT_SHORT: String = "0.8"
		private const val DOC_HEIGHT_LONG: String = "0.9"
		private const val DOC_HEIGHT_XLONG: String = "1.0"

		private const val homunculus_highlight_key: String = "{{ homunculus.highlight }}"
		private const val homunculus_face_key: String = "{{ homunculus.face }}"
		private const val homunculus_body_key: String = "{{ homunculus.body }}"
		private const val homunculus_text_key: String = "{{ homunculus.text }}"
		private const val button_text_key: String = "{{ button.text }}"
		private const val button_bg_key: String = "{{ button.bg }}"
		private const val buttonHighlight_text_key: String = "{{ buttonHighlight.text }}"
		private const val buttonHighlight_bg_key: String = "{{ buttonHighlight.bg }}"
		private const val zoom_key: String = "{{ zoom }}"
		private const val zoomHighlight_key: String = "{{ zoomHighlight }}"
		private const val skin_key: String = "{{ skin }}"
		private const val select_a_bodyarea_key: String = "{{ select_a_body_area }}"
		private const val select_a_headarea_key: String = "{{ select_a_head_area }}"
		private const val head_key: String = "{{ head }}"
		private const val bodyarea1_key: String = "{{ bodyarea1 }}"

	}

}
