/*
 * Watches touches before the RecyclerView handles them and feeds them to a GestureDetector. It
 * calls listener.onItemClick when a single tap ends over a row that has a valid adapter position.
 * It never takes the events, so scrolling and the rows' own handling carry on.
 */
package com.velvetro.cfframework.adapter

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports a single tap on a RecyclerView row with the row's adapter position.
 */
open class CFRecyclerItemClickListener(context: Context, protected val listener: OnItemClickListener)
    : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    protected val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true here makes the detector's onTouchEvent return true on the up event of a
        // tap.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // Touches over empty space are not passed to the detector.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            val position = rv.getChildAdapterPosition(child)
            // A row with NO_POSITION, such as one being removed, reports nothing.
            if (position != RecyclerView.NO_POSITION) listener.onItemClick(child, position)
        }
        // false leaves each event with the RecyclerView.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
