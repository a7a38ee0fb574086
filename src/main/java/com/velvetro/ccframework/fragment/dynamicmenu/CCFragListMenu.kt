package com.velvetro.ccframework.fragment.dynamicmenu

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSelectableContactMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

/**
 * A menu shown as a list of sections (view "CCListMenu"); a row runs its element's action. For the
 * view "CCSelectableContactMenu" the rows that open a selectable contact mark the chosen one.
 */
open class CCFragListMenu : CCFragSectionMenu(R.layout.ac_frag_list_menu) {

    override fun makeAdapter(menu: CCAPIMenu, host: CCHostActivity): CCSectionMenuAdapter =
        if (showViewAction?.view == "CCSelectableContactMenu") {
            CCSelectableContactMenuAdapter(menu, host)
        } else {
            CCListMenuAdapter(menu, host)
        }

    override fun onResume() {
        super.onResume()
        // The chosen contact may have changed on its card.
        adapter?.notifyDataSetChanged()
    }
}
