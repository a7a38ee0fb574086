/*
 * Builds fragments for show-view actions and replaces only one case. A "CCListMenu" action whose
 * resource resolves to a menu with iid 2 gets an ExpressCareFragmentHack carrying that menu and
 * the action. Every other action, including a list menu that cannot be resolved, is left to
 * CCViewFactory.
 */
package com.melvomex.android.Childrenspgh

import android.annotation.SuppressLint
import android.util.Log
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.ccframework.CCViewFactory
import com.melvomex.android.Childrenspgh.view.ExpressCareFragmentHack

class ViewFactory(host: HostActivity): CCViewFactory(host) {

    @SuppressLint("LogNotTimber")
    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        // A null view name is logged and treated as empty, so it falls to the else branch and the
        // superclass decides.
        val viewName = action.view ?: run {
            Log.e(TAG, "getView(): viewName was null!!!")
            ""
        }

        return when (viewName) {
            "CCListMenu" -> {
                // If there is no content provider or no menu for action.resource, this returns
                // early with the default view.
                val menu = ccHost
                    .apiContentProvider
                    ?.getApiMenu(action.resource)
                    ?: return super.getView(action)
                // For example, a menu with iid 2 gets the custom fragment, while iid 3 goes to the
                // superclass.
                if (menu.iid == CUSTOM_EXPRESSCARE_FRAGMENT_IID) {
                    ExpressCareFragmentHack().apply {
                        this.menu = menu
                        this.showViewAction = action
                    }
                } else {
                    return super.getView(action)
                }
            }
            else -> {
                super.getView(action)
            }
        }
    }

//---------------------------------------------------------------------
// Companion
//---------------------------------------------------------------------

    companion object {
        private const val TAG = "ViewFactory"
        private const val CUSTOM_EXPRESSCARE_FRAGMENT_IID = 2
    }
}
