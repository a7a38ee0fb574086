package com.velvetro.ccframework

import com.velvetro.cfframework.model.CFFacility

/**
 * The generated dispatcher's Java-style entry points, as CCHostActivity calls them; each one
 * delegates to the extension function of the same name in CCHostActivityPermissionsDispatcher.kt.
 */
object CCHostActivityPermissionsDispatcher {
    fun getContactsWithPermissionCheck(target: CCHostActivity, responder: CCHostActivity.OnContactDataRetrieved) =
        target.getContactsWithPermissionCheck(responder)

    fun getLocationWithPermissionCheck(target: CCHostActivity, responder: CCHostActivity.OnLocationDataRetrieved) =
        target.getLocationWithPermissionCheck(responder)

    fun addFacilityToContactsWithPermissionCheck(target: CCHostActivity, facility: CFFacility) =
        target.addFacilityToContactsWithPermissionCheck(facility)

    fun onRequestPermissionsResult(target: CCHostActivity, requestCode: Int, grantResults: IntArray) =
        target.onRequestPermissionsResult(requestCode, grantResults)
}
