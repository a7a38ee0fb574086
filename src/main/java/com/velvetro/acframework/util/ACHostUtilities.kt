package com.velvetro.acframework.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity

/**
 * @return True if AC has access to location
 */
fun ACHostActivity.hasLocationAccess(): Boolean {
    val result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
    val result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
    // Both coarse and fine must be granted; coarse alone gives false.
    return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
}
