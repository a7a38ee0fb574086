/*
 * Pushes a new, unfilled CCFragProfile onto the host's navigation on every click, whichever view
 * was clicked.
 */
package com.velvetro.ccframework.fragment

import android.view.View
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity

/**
 * Opens an empty profile to create a new one.
 */
internal class AddProfileClickListener(private val host: CCHostActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        host.showFragment(CCFragProfile(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }
}
