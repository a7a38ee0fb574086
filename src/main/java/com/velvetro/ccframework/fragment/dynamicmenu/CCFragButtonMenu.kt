package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * A menu shown as buttons (view "CCButtonMenu") or as image buttons (view "CCImageButtonMenu"); a
 * button runs its element's action.
 */
class CCFragButtonMenu : CCBaseFragment() {

    var menu: CCAPIMenu? = null
    private var adapter: CCSectionMenuAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_button_menu, container, false)
        val listView = rootView.findViewById<ListView>(R.id.list)
        val host = ccHost
        val menu = menu
        if (title.isBlank()) title = menu?.title ?: ""

        if (host != null && menu != null) {
            adapter = if (showViewAction?.view == "CCImageButtonMenu") {
                CCImageButtonMenuAdapter(menu, host)
            } else {
                CCButtonMenuAdapter(menu, host)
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

    override fun onStart() {
        super.onStart()
        firebaseScreenView(title)
    }
}
