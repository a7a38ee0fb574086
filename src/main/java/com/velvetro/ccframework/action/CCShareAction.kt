/*
 * Builds a plain-text ACTION_SEND intent from subject and message and starts it through the host
 * inside a chooser.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import com.velvetro.ccframework.CCHostActivity

/**
 * Shares a subject and a text through the system share sheet.
 */
class CCShareAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_SHARE) {
    var subject: String? = null
    var message: String? = null

    override fun execute(): Boolean {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, message)
        // The subject doubles as the chooser title, and execute returns true as soon as the
        // chooser starts, not when sharing finishes.
        host.startActivity(Intent.createChooser(intent, subject))
        return true
    }

    companion object {
        const val ACTION_TYPE_SHARE = "share"
    }
}
