/*
 * Looks up the phone number of a provider in the health profile chosen for the current encounter
 * and hands it to ACDialAction. When there is none, it shows a toast and reports false.
 * callProvider is shared with the dentist action.
 */
package com.velvetro.ccframework.action

import android.widget.Toast
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Opens the dialer with the doctor stored in the chosen profile (the encounter's); with none
 * stored, says so.
 */
class CCCallDoctorAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_CALL_DOCTOR) {
    override fun execute(): Boolean = callProvider(host as CCHostActivity, SCEProvider.ProviderType.PRIMARYCARE, R.array.with_context_no_doctor)

    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"

        internal fun callProvider(host: CCHostActivity, type: SCEProvider.ProviderType, noneMessage: Int): Boolean {
            // The profile list is reloaded through load(host) on every call, so each lookup reads
            // the current saved profiles.
            val profiles = SCEHealthProfileList().also { it.load(host) }
            val phone = profiles.getHealthProfile(host.encounter.healthProfileId)?.getProvider(type)?.getPhone()
            // A missing profile, a missing provider of this type, and a null or blank phone all
            // end here with the same message.
            if (phone.isNullOrBlank()) {
                Toast.makeText(host, host.getFlexibleString(noneMessage, host.encounter), Toast.LENGTH_LONG).show()
                return false
            }
            val dial = ACDialAction(host)
            dial.phone = phone
            return dial.execute()
        }
    }
}
