package com.velvetro.acframework.data.auth

import android.content.Context

import java.util.UUID

/**
 * Identifies this installation of the app: a random UUID made on first use and kept in the shared
 * preferences, so it stays the same until the app data is cleared or the app is reinstalled.
 */
object ACAppInstallation {
    private const val PREFS_NAME = "ACAppInstallation"
    private const val PREFS_ID_KEY = "installation_id"

    @Synchronized
    fun id(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(PREFS_ID_KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(PREFS_ID_KEY, it).apply()
        }
    }
}
