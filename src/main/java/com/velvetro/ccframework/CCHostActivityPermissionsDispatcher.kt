/*
 * Guards three activity actions behind runtime permissions: reading contacts, reading location and
 * adding a facility to contacts. Each WithPermissionCheck call runs its action at once if every
 * permission is held. Otherwise it stores a request in a file-level pending slot and either hands
 * it to the activity's rationale method or asks the system directly. onRequestPermissionsResult
 * matches the request code, grants or reports the denial, and clears that slot. The slots are
 * shared by all activity instances, so only one request of each kind is remembered.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import com.velvetro.cfframework.model.CFFacility
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

// Request code for READ_CONTACTS
internal const val REQUEST_GETCONTACTS = 2

/**
 * An array, so it can be spread into the vararg checks and passed unchanged to requestPermissions.
 */
internal val PERMISSION_GETCONTACTS = arrayOf("android.permission.READ_CONTACTS")

/**
 * Set only while contacts access is being asked; a new call overwrites an earlier unanswered
 * request.
 */
private var PENDING_GETCONTACTS: GrantableRequest? = null

fun CCHostActivity.getContactsWithPermissionCheck(responder: CCHostActivity.OnContactDataRetrieved) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETCONTACTS)) {
        getContacts(responder)
    } else {
        PENDING_GETCONTACTS = CCHostActivityGetContactsPermissionRequest(this, responder)
        // True after an earlier denial without never-ask; the rationale UI gets the pending
        // request and chooses between its proceed and cancel.
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETCONTACTS)) {
            PENDING_GETCONTACTS?.let { showRationaleForGetcontacts(it) }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETCONTACTS, REQUEST_GETCONTACTS)
        }
    }
}

// Request code for fine and coarse location
internal const val REQUEST_GETLOCATION = 3

/**
 * hasSelfPermissions needs both held, so with only coarse granted the user is asked again.
 */
internal val PERMISSION_GETLOCATION = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")

private var PENDING_GETLOCATION: GrantableRequest? = null

fun CCHostActivity.getLocationWithPermissionCheck(responder: CCHostActivity.OnLocationDataRetrieved) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATION)) {
        getLocation(responder)
    } else {
        PENDING_GETLOCATION = CCHostActivityGetLocationPermissionRequest(this, responder)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
            PENDING_GETLOCATION?.let { showRationaleLocation(it) }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
        }
    }
}

// Request code for WRITE_CONTACTS
internal const val REQUEST_ADDFACILITYTOCONTACTS = 1

internal val PERMISSION_ADDFACILITYTOCONTACTS = arrayOf("android.permission.WRITE_CONTACTS")

private var PENDING_ADDFACILITYTOCONTACTS: GrantableRequest? = null

fun CCHostActivity.addFacilityToContactsWithPermissionCheck(mFacility: CFFacility) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
        addFacilityToContacts(mFacility)
    } else {
        // Captures this facility, so a later grant adds the same one the caller passed.
        PENDING_ADDFACILITYTOCONTACTS = CCHostActivityAddFacilityToContactsPermissionRequest(this, mFacility)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
            PENDING_ADDFACILITYTOCONTACTS?.let { showRationaleFacilityContacts(it) }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_ADDFACILITYTOCONTACTS, REQUEST_ADDFACILITYTOCONTACTS)
        }
    }
}

/**
 * Request codes other than the three above match no branch and are ignored, leaving every pending
 * slot untouched.
 */
fun CCHostActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ADDFACILITYTOCONTACTS -> {
            // verifyPermissions needs every result granted; for example, location results
            // [GRANTED, DENIED] fall through to the denial branches.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_ADDFACILITYTOCONTACTS?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
                showNeverAskFacilityContacts()
            } else {
                showDeniedFacilityContacts()
            }

            // Cleared in every outcome, so a later result cannot grant a stale request.
            PENDING_ADDFACILITYTOCONTACTS = null
        }
        REQUEST_GETCONTACTS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_GETCONTACTS?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETCONTACTS)) {
                showNeverAskAgainForGetContacts()
            } else {
                showDeniedForGetContacts()
            }

            // Same reset as for the facility request, keeping each slot tied to a single prompt.
            PENDING_GETCONTACTS = null
        }
        REQUEST_GETLOCATION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_GETLOCATION?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
                showNeverAskLocation()
            } else {
                showDeniedLocation()
            }

            // Resetting here also releases the responder held by the location request.
            PENDING_GETLOCATION = null
        }
    }
}
