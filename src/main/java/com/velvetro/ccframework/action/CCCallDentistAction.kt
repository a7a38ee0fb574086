package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Opens the dialer with the dentist stored in the chosen profile (the encounter's); with none
 * stored, says so.
 */
class CCCallDentistAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_CALL_DENTIST) {
    override fun execute(): Boolean =
        CCCallDoctorAction.callProvider(host as CCHostActivity, SCEProvider.ProviderType.DENTIST, R.array.with_context_no_dentist)

    companion object {
        const val ACTION_TYPE_CALL_DENTIST = "callDentist"
    }
}
