package com.velvetro.ccframework.ccapi.model.view

import android.content.Context
import android.graphics.Typeface
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACTypefaceManager

/**
 * An icon glyph of an element: its name in the icon map of the set (2000 fontawesome, 2001
 * ionicons, 2002 ac-medical-font), the font it is drawn with and an optional colour.
 */
class CCAPIIcon {
    val name: String? = null
    val font_name: String? = null
    val iconset: Int = ACHostActivity.ICONSET_FONTAWESOME
    val color: String? = null

    fun getTypeface(ctx: Context): Typeface? {
        return ACTypefaceManager(ctx).getTypefaceSafe(font_name)
    }
}
