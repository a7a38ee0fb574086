/*
 * Pops the host's navigation back to its root fragment on any click of the bound view.
 */
package com.velvetro.ccframework.fragment

import android.view.View
import com.velvetro.ccframework.CCHostActivity

/**
 * Returns to the main menu.
 */
internal class MainMenuClickListener(private val host: CCHostActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        host.popToRoot()
    }
}
