/*
 * Adds a long press to the tap handling of CFRecyclerItemClickListener on the favourites list.
 * Each intercepted event goes first to a second GestureDetector and then to the parent, which
 * still reports taps. A long press finds the row under the finger and asks in a dialog whether to
 * remove it. On confirmation it removes the favourite from CFPrefsHelper and reloads the adapter
 * from the stored list.
 */
package com.velvetro.cfframework.view

import android.app.AlertDialog
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.adapter.CFContactStubAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.viewModel.CFContactViewModel

/**
 * Touches on the favorites list: a tap opens the provider through listener; a long press offers to
 * remove the favourite, and the list is reloaded without it.
 */
class CFFavoritesTouchListener(
    val fragment: CFFavoritesFragment,
    context: CCHostActivity,
    val model: CFContactViewModel,
    val ccHost: CCHostActivity,
    listener: CFRecyclerItemClickListener.OnItemClickListener
) : CFRecyclerItemClickListener(context, listener) {

    /**
     * Set on every intercepted event, because the detector's callback is not given the
     * RecyclerView.
     */
    private var recyclerView: RecyclerView? = null

    private val longPressDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // Before any event has arrived this is null, and the press is ignored.
            val rv = recyclerView ?: return
            val child = rv.findChildViewUnder(e.x, e.y) ?: return
            // An adapter of any other type, or none, ignores the press.
            val adapter = rv.adapter as? CFContactStubAdapter ?: return
            val position = rv.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) return
            val stub = adapter.getObject(position)
            AlertDialog.Builder(ccHost)
                .setMessage(ccHost.getString(R.string.cf_remove_favorite, stub.title))
                .setPositiveButton(R.string.cf_remove) { _, _ ->
                    val prefs = CFPrefsHelper(ccHost)
                    prefs.removeFavorite(stub.id)
                    // The favourite is removed in any case; the list is refreshed only while the
                    // fragment is still added, for example not after the user has left while the
                    // dialog was open.
                    if (fragment.isAdded) adapter.updateList(prefs.getList())
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        recyclerView = rv
        // Feeding this detector first lets both detectors see the whole gesture; its result is
        // ignored, and super always returns false, so the RecyclerView keeps the events.
        longPressDetector.onTouchEvent(e)
        return super.onInterceptTouchEvent(rv, e)
    }
}
