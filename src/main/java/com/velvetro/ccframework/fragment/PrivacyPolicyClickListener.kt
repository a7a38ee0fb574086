/*
 * On each click, builds an open-URL action from the host's app config and runs it.
 */
package com.velvetro.ccframework.fragment

import android.view.LayoutInflater
import android.view.View
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.ccframework.CCHostActivity

/**
 * Opens the privacy policy page named by the app config.
 */
internal class PrivacyPolicyClickListener(private val host: CCHostActivity, frag: CCBaseFragment,
                                          rootView: View, inflater: LayoutInflater? = null) : View.OnClickListener {

    override fun onClick(v: View?) {
        val action = ACOpenURLAction(host)
        // With no app config or no privacy policy URL, the click returns before execute and
        // nothing opens.
        action.url = host.ccAppConfig?.privacy_policy_url ?: return
        action.execute()
    }
}
