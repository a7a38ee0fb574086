/*
 * Acts on state shared through the BuildOnClickListener: its occupied flag picks between clearing
 * the slot and creating a contact, and its providerType picks which provider of the specialists'
 * health profile is affected. A removal is written back to the profile list and saved before
 * analytics are logged. The dialog then closes and the specialists screen refreshes its provider
 * state.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Handles dialog button two. For a filled slot it removes the stored provider. For an empty slot
 * it opens the phone's new-contact screen, so the contact can then be selected.
 */
internal class DialogBtn2ClickListener(private val alertDialog: AlertDialog, private val host: CCHostActivity,
                              private val listener: BuildOnClickListener, private val dialogBuilder: AlertDialog.Builder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val specialists = listener.specialists
        if (listener.occupied) {
            val profile = specialists.healthProfile
            val provider = profile?.getProvider(listener.providerType)
            // With no profile, or no provider of that type, nothing is removed or saved, but the
            // dialog still closes and the state still refreshes.
            if (profile != null && provider != null) {
                profile.removeProvider(provider)
                specialists.healthProfileList?.updateHealthProfile(profile)
                specialists.healthProfileList?.save(host)
                // Analytics value: primary care logs the doctor string, and any other type logs
                // the dentist string.
                specialists.firebaseEvent("update_profile", "field" to
                    host.getString(if (listener.providerType == SCEProvider.ProviderType.PRIMARYCARE)
                        R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist))
            }
            alertDialog.dismiss()
            specialists.refreshProvidersState()
        } else {
            alertDialog.dismiss()
            // The dialog is dismissed first; the insert intent only opens the contacts app, and no
            // result is read back here.
            host.startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI))
        }
    }
}
