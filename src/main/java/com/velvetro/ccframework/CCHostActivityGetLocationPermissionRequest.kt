/*
 * Defers a location lookup until fine and coarse location are decided, keeping the responder for
 * getLocation. cancel shows the location denial, and proceed prompts under REQUEST_GETLOCATION.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetLocationPermissionRequest(target: CCHostActivity, private val responder: CCHostActivity.OnLocationDataRetrieved) : GrantableRequest {

    /**
     * Held weakly so a pending request cannot keep the activity alive; a cleared reference makes
     * each method return at once.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedLocation()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.getLocation(responder)
    }

}
