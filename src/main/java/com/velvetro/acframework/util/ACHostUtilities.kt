/*
 * Adds a location-access check to ACHostActivity, asking ContextCompat for the current grant state
 * of both the coarse and fine location permissions.
 */
package com.velvetro.acframework.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity

/**
 * @return True if AC has access to location
 */
fun ACHostActivity.hasLocationAccess(): Boolean {
    val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
    val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
    // Both must be granted, so a user who allows only approximate location gets false.
    return coarse == PackageManager.PERMISSION_GRANTED && fine == PackageManager.PERMISSION_GRANTED
}
