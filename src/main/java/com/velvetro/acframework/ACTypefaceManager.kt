/*
 * Loads three bundled fonts from the assets "config/font/" folder when constructed and keys them
 * by name. Lookups by name return the cached typeface or path. getTypefaceSafe never returns null
 * and falls back to FontAwesome. getTypefaceByFilePath loads any asset path on demand and returns
 * null when loading fails.
 */
package com.velvetro.acframework

import android.content.Context
import android.graphics.Typeface
import android.util.Log

import java.util.HashMap

class ACTypefaceManager(private val ctx: Context) {

    companion object {
        private const val TAG = "ACTypefaceManager"

        //Names for fonts
        const val TYPEFACE_FONTAWESOME = "fontawesome"
        const val TYPEFACE_IONICONS = "ionicons"
        const val TYPEFACE_AC_MEDICAL_FONT = "ac-medical-font"

        private const val FONTS_DIR = "config/font/"

        private const val FONTAWESOME_FONTFILE = "FontAwesome.otf"
        private const val IONICONS_FONTFILE = "ionicons.ttf"
        private const val ACMEDICAL_FONTFILE = "ac-medical-font.ttf"
    }

    inner class ACTypeface(val fontFile: String, ctx: Context) {
        val typeface: Typeface = Typeface.createFromAsset(ctx.assets, fontFile)
    }

    /**
     * All three fonts are created in the constructor with no try, so any loading failure
     * propagates out of construction.
     */
    private val fonts = HashMap<String, ACTypeface>(3).apply {
        //list of paths relative to assets/ (do not include assets/ in the reference)
        this[TYPEFACE_FONTAWESOME] = ACTypeface(FONTS_DIR + FONTAWESOME_FONTFILE, ctx)
        this[TYPEFACE_IONICONS] = ACTypeface(FONTS_DIR + IONICONS_FONTFILE, ctx)
        this[TYPEFACE_AC_MEDICAL_FONT] = ACTypeface(FONTS_DIR + ACMEDICAL_FONTFILE, ctx)
    }

    /**
     * A null or unknown name does not use the cached FontAwesome entry; it creates a new typeface
     * from the file on every call.
     */
    fun getTypefaceSafe(fontName: String?) : Typeface {
        var result = fonts[fontName]?.typeface
        if (result == null)
            result = Typeface.createFromAsset(ctx.assets, FONTS_DIR + FONTAWESOME_FONTFILE)

        return result
    }

    fun getFontPath(fontName: String): String? {
        return fonts[fontName]?.fontFile
    }


    fun getTypefaceByName(fontName: String): Typeface? {
        return fonts[fontName]?.typeface
    }


    /**
     * The result is not cached. Any exception is logged and printed, and null is returned.
     */
    fun getTypefaceByFilePath(fontFilePath: String): Typeface? {
        var result: Typeface? = null
        try {
            result = Typeface.createFromAsset(ctx.assets, fontFilePath)
        }
        catch (ex: Exception) {
            Log.e(TAG, "Loading font: $fontFilePath ${ex.message}")
            ex.printStackTrace()
        }

        return result
    }
}
