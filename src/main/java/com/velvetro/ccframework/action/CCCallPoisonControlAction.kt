/*
 * Opens the dialer prefilled with the number in URI_POISON_CONTROL and reports success once
 * startActivity returns.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import com.velvetro.ccframework.CCHostActivity

class CCCallPoisonControlAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_CALL_POISON_CONTROL) {
    override fun execute(): Boolean {
        val callIntent = Intent(Intent.ACTION_VIEW, Uri.parse(URI_POISON_CONTROL))
        host.startActivity(callIntent)
        return true
    }
    companion object {
        const val ACTION_TYPE_CALL_POISON_CONTROL = "callPoisonControl"
        const val URI_POISON_CONTROL = "tel:18002221222"

    }
}
