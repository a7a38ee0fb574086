/*
 * Opens an app link by trying four routes in order, stopping at the first that succeeds. The
 * routes are androidUrl as a VIEW intent, the launch intent of androidPackageName, url through
 * ACOpenURLAction, and the store page for the package. Exceptions from each route are caught so
 * the next one can be tried. execute returns false only when all four fail, and the ios fields are
 * not read by execute.
 */
package com.velvetro.acframework.data.action

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.velvetro.acframework.ACHostActivity

class ACAppLinkAction(host: ACHostActivity) : ACAction(host, "appLink") {
    var iosUrl: String? = null
    var iosAppId: String? = null
    var androidUrl: String? = null
    var androidPackageName: String? = null
    var url: String? = null

    override fun execute(): Boolean {
        try {
            // If androidUrl is null or no activity handles it, this throws and the next route is
            // tried.
            host.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(androidUrl)))
            return true;
        }
        catch (e: Exception) {
        }
        try {
            if (openApp()) return true;
        }
        catch (e: Exception) {
        }
        try {
            var action = ACOpenURLAction(host)
            action.url = url
            // ACOpenURLAction catches its own errors and returns false, so a failure here moves on
            // to the store page.
            if (action.execute()) return true
        }
        catch (e:Exception) {
        }
        try {
            if (launchMarket()) return true
        }
        catch (e:Exception) {
        }
        return false
    }

    private fun openApp(): Boolean {
        val packageId = androidPackageName
        if (packageId != null) {
            val manager = host.packageManager
            try {
                val i = manager.getLaunchIntentForPackage(packageId)
                    ?: return false
                i.addCategory(Intent.CATEGORY_LAUNCHER)
                host.startActivity(i)
                return true
            } catch (e: ActivityNotFoundException) {
            }
        }
        return false
    }

    private fun launchMarket(): Boolean {
        val packageId = androidPackageName
        if (packageId != null) {
            try {
                val uri = Uri.parse("market://details?id=" + packageId)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                host.startActivity(goToMarket)
                return true
            }
            catch (e: Exception) {
                // The error is shown to the user as a toast, and the route then reports false.
                toast("" + e.message)
            }
        }
        return false
    }


    companion object {
        const val ACTION_TYPE_APP_LINK = "appLink"
    }
}
