package com.velvetro.ccframework.fragment.dynamicmenu

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

/**
 * A menu shown as buttons (view "CCButtonMenu") or as image buttons (view "CCImageButtonMenu"); a
 * button runs its element's action.
 */
class CCFragButtonMenu : CCFragSectionMenu(R.layout.ac_frag_button_menu) {

    override fun makeAdapter(menu: CCAPIMenu, host: CCHostActivity): CCSectionMenuAdapter =
        if (showViewAction?.view == "CCImageButtonMenu") {
            CCImageButtonMenuAdapter(menu, host)
        } else {
            CCButtonMenuAdapter(menu, host)
        }
}
