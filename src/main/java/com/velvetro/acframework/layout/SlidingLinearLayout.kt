/*
 * Exposes the view's x and y positions as fractions of the display's width and height, read and
 * written through xFraction and yFraction accessor pairs; each call looks up the display size
 * again.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity

class SlidingLinearLayout: LinearLayout {
    companion object {

        private val TAG = SlidingLinearLayout::class.java.name
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    fun getXFraction(): Float {
        // The cast throws ClassCastException when the view was inflated with any context other
        // than a FragmentActivity.
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayWidth = disp.width

        if (displayWidth == 0) return 0.0f

        // Float x divided by the integer width, so an x of -540 on a 1080-wide display gives -0.5.
        return x / displayWidth
    }

    fun setXFraction(xFraction: Float) {
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayWidth = disp.width

        // A zero width pins x to 0 instead of scaling; with width 1080, an xFraction of 0.5 sets x
        // to 540.
        if (displayWidth > 0)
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
