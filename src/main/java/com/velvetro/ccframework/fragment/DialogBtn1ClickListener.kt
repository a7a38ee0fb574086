/*
 * Handles the first button of the provider dialog, choosing its action from listener.occupied. For
 * an empty slot it asks the host for a contact. The callback builds an SCEProvider of the row's
 * type, adds it to the fragment's profile, writes the profile back into the list and saves it. It
 * then dismisses the dialog, logs an analytics event and refreshes the rows. For a filled slot it
 * logs an event, dials the stored provider's phone through ACDialAction and dismisses the dialog.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.view.View

import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

internal class DialogBtn1ClickListener(private val alertDialog: AlertDialog, private val host: CCHostActivity,
                              private val listener: BuildOnClickListener, private val dialogBuilder: AlertDialog.Builder) : View.OnClickListener {

    override fun onClick(v: View?) {

        // occupied was fixed when the row's listener was built, so it reflects the state at the
        // last refresh.
        if (!listener.occupied) {

            // Empty slot: pick a contact and store it as the provider
            host.tryGetContacts(object:CCHostActivity.OnContactDataRetrieved{
                override fun dataRetrieved(name: String, phones: List<String>) {
                    // Any exception in the callback is caught and printed. If it is thrown before
                    // dismiss, the dialog stays open and the rows are not refreshed.
                    try {

                        val provider = SCEProvider()
                        provider.setType(listener.providerType)
                        provider.setName(name)
                        // Only the first phone number is kept. A contact with no numbers is stored
                        // with an empty phone.
                        provider.setPhone(if (!phones.isEmpty()) phones[0] else "")
                        // With a null healthProfile, the safe calls skip adding and updating, but
                        // save still runs on the list.
                        listener.specialists.healthProfile?.addProvider(provider)
                        // The profile is written back into the list before save, so the stored
                        // data includes the new provider.
                        listener.specialists.healthProfile?.let { listener.specialists.healthProfileList?.updateHealthProfile(it) }
                        listener.specialists.healthProfileList?.save(host)
                        alertDialog.dismiss()

                        listener.specialists.firebaseEvent("update_profile", "field" to
                            host.getString(if (listener.providerType == SCEProvider.ProviderType.PRIMARYCARE)
                                R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist))
                        // Rereads storage so the row switches to its occupied label and call
                        // dialog.
                        listener.specialists.refreshProvidersState()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })

        } else {
            // Slot already filled: call the stored provider
            listener.specialists.firebaseEvent("connect_from_profile", "specialist" to
                    host.getString(if (listener.providerType == SCEProvider.ProviderType.PRIMARYCARE)
                        R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist))

            val action = ACDialAction(host)
            // Null when the profile or the provider is missing, and it is passed to the action
            // as-is.
            val phone = listener.specialists.healthProfile?.getProvider(listener.providerType)?.getPhone()
            action.phone = phone
            // The dialog is dismissed after the dial action has been started.
            action.execute()
            alertDialog.dismiss()
        }
    }
}
