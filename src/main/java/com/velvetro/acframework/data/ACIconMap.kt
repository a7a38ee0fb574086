package com.velvetro.acframework.data

import android.content.Context
import android.util.Log

import androidx.core.text.HtmlCompat

import com.velvetro.acframework.asset.getFileJSON

import org.json.JSONObject

class ACIconMap
/**
 * Load from file
 *
 */
constructor(ctx: Context, fileName: String) {
    private var icons: JSONObject? = null

    /**
     * Get Icon
     * - iconName: Icon Name
     *
     * @param iconName
     * @return Icon
     */
    fun getIcon(iconName: String?): String {
        try {
            // The stored value is appended to "&#x" and decoded as an HTML character reference. If
            // the map was not loaded or the name is missing, an empty string is returned.
            return HtmlCompat.fromHtml(codePrependGlobal + (icons ?: return "").getString(iconName), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    init {
        try {
            // Reads config/font/<fileName>.json; on failure it only logs, and icons stays null.
            icons = getFileJSON(ctx, DIRECTORY, fileName + JSON_EXT)
        } catch (e: Exception) {
            Log.e(TAG, "icon map $fileName not found")
            e.printStackTrace()
        }
    }

    companion object {

        private val TAG = "ACIcon"
        private val DIRECTORY = "config/font"
        private val JSON_EXT = ".json"
        private val codePrependGlobal = "&#x"
    }

}
