/*
 * Opens the dialer prefilled with the number in URI_STRING; ACTION_VIEW on a tel: URI shows the
 * number without placing the call.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import com.velvetro.ccframework.CCHostActivity

class CCCall911Action(host: CCHostActivity) : CCAction(host, ACTION_TYPE_CALL_911) {
    override fun execute(): Boolean {
        val callIntent = Intent(Intent.ACTION_VIEW, Uri.parse(URI_STRING))
        host.startActivity(callIntent)
        return true
    }
    companion object {
        const val ACTION_TYPE_CALL_911 = "call911"
        const val URI_STRING = "tel:911"
    }
}
