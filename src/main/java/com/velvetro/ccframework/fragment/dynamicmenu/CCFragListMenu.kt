package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSelectableContactMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * A menu shown as a list of sections (view "CCListMenu"); a row runs its element's action. For the
 * view "CCSelectableContactMenu" the rows that open a selectable contact mark the chosen one.
 */
open class CCFragListMenu : CCBaseFragment() {

    var menu: CCAPIMenu? = null
    var adapter: CCListMenuAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_list_menu, container, false)
        val listView = rootView.findViewById<ListView>(R.id.list)
        val host = ccHost
        val menu = menu
        if (title.isBlank()) title = menu?.title ?: ""

        if (host != null && menu != null) {
            adapter = if (showViewAction?.view == "CCSelectableContactMenu") {
                CCSelectableContactMenuAdapter(menu, host)
            } else {
                CCListMenuAdapter(menu, host)
            }
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                val element = adapter?.getItem(position)
                if (element is CCAPIElement) {
                    element.makeCCAction(host).getSubclassAction().execute()
                }
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The chosen contact may have changed on its card.
        adapter?.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(title)
    }
}
