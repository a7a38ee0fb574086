/*
 * Shows phone in the dialer through a VIEW intent on a tel: URI. It returns true unless
 * startActivity throws, and in that case the exception reaches the caller.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri

import com.velvetro.acframework.ACHostActivity

class ACDialAction(host: ACHostActivity) : ACAction(host, "dial") {
    var phone: String? = null

    override fun execute(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone))
        host.startActivity(intent)
        return true
    }

    companion object {
        const val ACTION_TYPE_DIAL = "dial"
    }
}
