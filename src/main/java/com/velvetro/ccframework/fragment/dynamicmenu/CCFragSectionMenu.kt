/*
 * Subclasses supply only the layout and the adapter. This class inflates the layout, titles the
 * screen from the menu, and wires the list so that a tap turns the element at that position into a
 * CC action and runs it. The menu must be set before the view is created, since the adapter and
 * the title are both taken from it then.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * A menu shown in the list of [layout], by the adapter [makeAdapter] gives for the view; a row runs
 * its element's action.
 */
abstract class CCFragSectionMenu(private val layout: Int) : CCBaseFragment() {

    /**
     * Read only in onCreateView, so a change after the view exists is not picked up.
     */
    var menu: CCAPIMenu? = null
    /**
     * Built in onCreateView and kept, so that subclasses can refresh it, as CCFragListMenu does on
     * resume.
     */
    var adapter: CCSectionMenuAdapter? = null

    protected abstract fun makeAdapter(menu: CCAPIMenu, host: CCHostActivity): CCSectionMenuAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(layout, container, false)
        val listView = rootView.findViewById<ListView>(R.id.list)
        val host = ccHost
        val menu = menu
        // A title given beforehand wins; otherwise the menu's title is used, or an empty string
        // when there is no menu.
        if (title.isBlank()) title = menu?.title ?: ""

        // Without a host or a menu, the list gets no adapter and taps do nothing.
        if (host != null && menu != null) {
            adapter = makeAdapter(menu, host)
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                val element = adapter?.getItem(position)
                // Items that are not a CCAPIElement are ignored.
                if (element is CCAPIElement) {
                    element.makeCCAction(host).getSubclassAction().execute()
                }
            }
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(title)
    }
}
