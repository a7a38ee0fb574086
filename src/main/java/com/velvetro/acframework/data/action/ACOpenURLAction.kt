/*
 * Opens url with a VIEW intent so the system picks a handler, such as a browser. Any exception
 * from parsing the URI or starting the activity is logged and turned into false, which lets
 * ACAppLinkAction fall through to its next route.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.velvetro.acframework.ACHostActivity

class ACOpenURLAction : ACAction {
    constructor(host: ACHostActivity) : super(host, "openURL") {
    }

    companion object {
        private const val TAG = "ACOpenURLAction"
        /**
         * The private setter lets other classes read the type name but not change it.
         */
        var ACTION_TYPE_OPEN_URL = "openURL"
            private set
    }

    var url: String? = null

    override fun execute(): Boolean {
        try {
            loadInBrowser(url)
            return true
        } catch (e1: Exception) {
            Log.e(TAG, "" + e1.message)
        }

        return false
    }

    private fun loadInBrowser(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        host.startActivity(intent)

    }


}
