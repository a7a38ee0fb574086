package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetContactsPermissionRequest(target: CCHostActivity, private val responder: CCHostActivity.OnContactDataRetrieved) : GrantableRequest {

    /**
     * Weak so the activity can be collected; after that, each action returns without effect.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Code 2 must match REQUEST_GETCONTACTS for the result to be routed.
        ActivityCompat.requestPermissions(target, PERMISSION_GETCONTACTS, 2)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForGetContacts()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.getContacts(responder)
    }

}
