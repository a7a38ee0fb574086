/*
 * Gives this ScrollView accessors that express its x and y position as fractions of the display's
 * width and height, converting in each direction on every call with the display size read fresh
 * each time.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import androidx.fragment.app.FragmentActivity

class SlidingScrollView: ScrollView {
    companion object {

        private val TAG = SlidingScrollView::class.java.name
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    fun getXFraction(): Float {
        // Throws ClassCastException unless the view's context is a FragmentActivity, since the
        // window manager is read from that activity.
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayWidth = disp.width

        if (displayWidth == 0) return 0.0f

        return x / displayWidth
    }

    fun setXFraction(xFraction: Float) {
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayWidth = disp.width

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

        // y over height, so a y of 960 on a 1920-tall display returns 0.5.
        return y / displayHeight
    }

    fun setYFraction(yFraction: Float) {
        val context = context as FragmentActivity
        val wm = context.windowManager
        val disp = wm.defaultDisplay
        val displayHeight = disp.height

        // Only a positive height scales the fraction; otherwise y is reset to 0.
        if (displayHeight > 0) {
            y = yFraction * displayHeight
        } else {
            y = 0.0f
        }
    }
}
