/*
 * Builds an ACFirebaseEvent from a name and string pairs, storing each null value as "NO_VALUE".
 */
package com.velvetro.acframework.analytics

object ACFirebaseEventBundler {
    const val TAG = "ACFirebaseEventBundler"
    fun from(name: String, vararg values: Pair<String, String?>): ACFirebaseEvent {
        val event = ACFirebaseEvent(name)
        values.forEach {
            event.bundle.putString(it.first, it.second ?: "NO_VALUE")
        }
        return event
    }
}
