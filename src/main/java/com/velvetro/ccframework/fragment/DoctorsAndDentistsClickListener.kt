/*
 * Pushes a doctors and specialists screen for the profile id of the given CCFragProfile, read at
 * tap time rather than when the listener is built.
 */
package com.velvetro.ccframework.fragment

import android.view.View
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity

/**
 * Opens the doctor and dentist slots of the profile being edited.
 */
internal class DoctorsAndDentistsClickListener(private val host: CCHostActivity, private val frag: CCFragProfile,
                                               rootView: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        // With a null id the tap is ignored and nothing is pushed.
        val profileId = frag.healthProfileId ?: return
        val fragDoctors = CCFragDoctorsSpecialists()
        fragDoctors.setHealthProfileId(profileId)
        host.showFragment(fragDoctors, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }
}
