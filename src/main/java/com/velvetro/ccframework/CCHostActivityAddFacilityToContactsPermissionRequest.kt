/*
 * Defers adding one facility to contacts until WRITE_CONTACTS is decided. A rationale can proceed
 * to the system prompt or cancel to the denial message, and grant adds the stored facility.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import com.velvetro.cfframework.model.CFFacility
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityAddFacilityToContactsPermissionRequest(target: CCHostActivity, private val mFacility: CFFacility) : GrantableRequest {

    /**
     * Held weakly, so a stored request never keeps the activity alive; once the activity is
     * collected, every method returns without acting.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_ADDFACILITYTOCONTACTS, REQUEST_ADDFACILITYTOCONTACTS)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedFacilityContacts()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.addFacilityToContacts(mFacility)
    }

}
