/*
 * Hosts the app's fragments through three CCHostActivity hooks. The first screen is a tile menu
 * shown as the root fragment, the version name is a fixed string, and views are built by this
 * package's ViewFactory.
 */
package com.melvomex.android.Childrenspgh

import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu

class HostActivity : CCHostActivity() {

//---------------------------------------------------------------------
// CCHostActivity Overrides
//---------------------------------------------------------------------

    override fun showInitialFragment() {
        showFragmentRoot(CCFragTileMenu())
    }

    override fun getVersionName(): String { return "5.1.1" }

    /**
     * The factory is given this activity, so its view lookups go through this host.
     */
    override fun createViewFactory(): ACViewFactory { return ViewFactory(this) }

//---------------------------------------------------------------------
// Companion
//---------------------------------------------------------------------

    companion object {
        private const val TAG = "HostActivity"
    }
}
