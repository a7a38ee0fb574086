package com.velvetro.acframework.data

import android.content.Context
import android.graphics.Typeface
import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACTypefaceManager
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * color and font are optional: an empty color means no override, and any font name is accepted.
 */
class ACActionLayoutIcon : JsonableBase() {
        /**
         * name of the icon : eg. fa-somename
         */
        var name: String? = null

        /**
         * the character code eg. \uf123
         */
        var character: String? = null

        /**
         * the font for the icon. eg. fontawesome, ionicons, etc..
         */
        var font: String? = null

        /**
         * the icon color override.
         */
        var color: String? = null

        fun hasIcon() : Boolean {
            // Only the name decides whether an icon is present; character and font are not
            // checked.
            return !name.isNullOrEmpty()
        }
        fun hasCustomColor() : Boolean {
            return !color.isNullOrEmpty()
        }

        fun getTypeface(ctx: Context): Typeface? {
            val manager = ACTypefaceManager(ctx)
            return manager.getTypefaceSafe(font)
        }

        /**
         * color as an HTML string padded to six hex digits (eight with alpha), eg. #ffffff white, #ff0000 red
         */
        @get:JsonIgnore
        val htmlColor : String get() {
                // Examples: "ff0000" gives 16711680, shown as "#ff0000"; "0xff" gives 255, shown
                // as "#0000ff".
                val hexColor = Integer.toHexString(getColorInt())
                return pad(hexColor)
        }

        //parses color as hex, with an optional 0x or # prefix; 0 if empty or invalid
        @JsonIgnore
        fun getColorInt() : Int {
                var r = 0

                if(!color.isNullOrEmpty()) {
                        try {
                                var c = color!!
                                if (c.startsWith("0x")) {
                                        c = c.substring(2)
                                } else if(c.startsWith("#")) {
                                        c = c.substring(1)
                                }
                                // Read as a Long, so eight digits with alpha, e.g. "ff000000",
                                // keep their bits in the Int.
                                r = java.lang.Long.parseLong(c, 16).toInt()

                        } catch (e: Exception) {
                                // Invalid input is logged and yields 0, which getHTMLColor renders
                                // as "#000000".
                                Log.e(TAG, "color:" + e.message)
                        }
                }

                return r
        }

        /**
         * gets the iconset code for the font, fontawesome by default.
         */
        val iconset: Int get() {
                // Matching ignores case; a null or unknown font falls back to fontawesome's code.
                return when {
                        "fontawesome".equals(font, ignoreCase = true) -> ACHostActivity.ICONSET_FONTAWESOME
                        "ionicons".equals(font, ignoreCase = true) -> ACHostActivity.ICONSET_IONICONS
                        "ac-medical-font".equals(font, ignoreCase = true) -> ACHostActivity.ICONSET_ACMEDICALFONT
                        else -> ACHostActivity.ICONSET_FONTAWESOME
                }
        }

        override fun fromJSON(jso: JSONObject) {
                try {
                        fromJSONShallow(jso)
                } catch (e: Exception) {
                        e.printStackTrace()
                }

        }

        override fun toJSON(): JSONObject {
                try {
                        return toJSONShallow()
                } catch (e:Exception) {
                        e.printStackTrace()
                }
                return JSONObject()
        }

        private fun pad(s:String) : String{
                // zilch[n] is "#" followed by n zeros, so s (0 to 6 digits) is left-padded to six,
                // e.g. "ff" becomes "#0000ff"; 7 or 8 digits (with alpha) are padded to eight.
                return zilch[(if (s.length > 6) 8 else 6) - s.length] + s
        }

        companion object {
                private const val TAG = "ACActionLayoutIcon"
                private val zilch = arrayOf("#", "#0", "#00", "#000", "#0000", "#00000", "#000000")
        }
}
