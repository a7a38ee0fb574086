/*
 * Makes CCFragContact's addDirectoryDetail depend on the contacts write permission. The check
 * function runs the action at once if the permission is granted. If not, it shows a rationale with
 * a request object when the system advises one, and otherwise asks directly. The fragment must
 * pass its permission results to onRequestPermissionsResult, which runs the action on grant and
 * tells a never-ask denial apart from a plain denial.
 */
@file:JvmName("CCFragContactPermissionsDispatcher")

package com.velvetro.ccframework.fragment

import android.Manifest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_ADDDIRECTORYDETAIL = 0
internal val PERMISSION_ADDDIRECTORYDETAIL = arrayOf(Manifest.permission.WRITE_CONTACTS)

fun CCFragContact.addDirectoryDetailWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ADDDIRECTORYDETAIL)) {
        addDirectoryDetail()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDDIRECTORYDETAIL)) {
            showRationaleForAddDirectoryDetail(CCFragContactAddDirectoryDetailPermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_ADDDIRECTORYDETAIL, REQUEST_ADDDIRECTORYDETAIL)
        }
    }
}

fun CCFragContact.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ADDDIRECTORYDETAIL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                addDirectoryDetail()
            } else {
                // Checked after the denial, a false rationale flag means the user chose not to be
                // asked again, so only the never-ask message applies.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDDIRECTORYDETAIL)) {
                    showNeverAskForAddDirectoryDetail()
                } else {
                    showDeniedForAddDirectoryDetail()
                }
            }
        }
        else -> {
        }
    }
}
