/*
 * Lets this RelativeLayout be positioned in screen-relative units: xFraction and yFraction
 * accessors convert between the view's x and y pixels and fractions of the current display width
 * and height.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity

class SlidingRelativeLayout: RelativeLayout {
    companion object {

        private val TAG = SlidingRelativeLayout::class.java.name
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    fun getXFraction(): Float {
        // Requires the hosting context to be a FragmentActivity; any other context makes this cast
        // throw.
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayWidth = disp.width

        // Avoids division by zero; a display that reports zero width yields a fraction of 0.
        if (displayWidth == 0) return 0.0f

        return x / displayWidth
    }

    fun setXFraction(xFraction: Float) {
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayWidth = disp.width

        if (displayWidth > 0)
            // Setting x moves the view through its translation; with width 720, an xFraction of
            // 1.0 puts x at 720, one full display width.
            x = xFraction * displayWidth
        else {
            x = 0.0f
        }
    }

    fun getYFraction(): Float {
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayHeight = disp.height

        if (displayHeight == 0) return 0.0f

        return y / displayHeight
    }

    fun setYFraction(yFraction: Float) {
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayHeight = disp.height

        if (displayHeight > 0) {
            y = yFraction * displayHeight
        } else {
            y = 0.0f
        }
    }
}
