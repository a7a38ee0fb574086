/*
 * Pushes the medications screen for the profile id of the given CCFragProfile, read at tap time
 * and not when the listener is built.
 */
package com.velvetro.ccframework.fragment

import android.view.View
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity

/**
 * Opens the medications and allergies of the profile being edited.
 */
internal class MedsAllergiesClickListener(private val host: CCHostActivity, private val frag: CCFragProfile,
                                          rootView: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        // With a null id the tap is ignored and nothing is pushed.
        val profileId = frag.healthProfileId ?: return
        val fragMeds = CCFragMedsRoot()
        fragMeds.healthProfileId = profileId
        host.showFragment(fragMeds, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }
}
