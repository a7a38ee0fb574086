/*
 * Defers reading contacts until READ_CONTACTS is decided, keeping the responder that getContacts
 * should answer. proceed re-prompts under REQUEST_GETCONTACTS, so the result reaches the
 * dispatcher's result handler.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetContactsPermissionRequest(target: CCHostActivity, private val responder: CCHostActivity.OnContactDataRetrieved) : GrantableRequest {

    /**
     * Weak reference: if the activity is gone, each callback does nothing.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_GETCONTACTS, REQUEST_GETCONTACTS)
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
