/*
 * Lets a shown rationale continue or stop. proceed asks again for the contacts permission and
 * cancel shows the denied message. The fragment is held weakly, so once it has been collected both
 * calls do nothing.
 */
package com.velvetro.ccframework.fragment

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class CCFragContactAddDirectoryDetailPermissionRequest(target: CCFragContact) : PermissionRequest {
    private val weakTarget: WeakReference<CCFragContact> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.requestPermissions(PERMISSION_ADDDIRECTORYDETAIL, REQUEST_ADDDIRECTORYDETAIL)
    }

    override fun cancel() {
        weakTarget.get()?.showDeniedForAddDirectoryDetail()
    }
}
