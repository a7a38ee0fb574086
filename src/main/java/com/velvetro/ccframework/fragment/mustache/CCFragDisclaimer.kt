/*
 * Shows the full disclaimer through a Mustache template and reports its analytics screen when the
 * fragment starts, using the attached CCHostActivity for both.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.mustache.DisclaimerObj

open class CCFragDisclaimer : ACMustacheFragment() {

    private var host:CCHostActivity? = null
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if(acHost is CCHostActivity) host = acHost as CCHostActivity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(acHost is CCHostActivity) host = acHost as CCHostActivity
    }

    /**
     * Template data exists only after onAttach has found a CCHostActivity; before that, or under
     * another host type, null is returned.
     */
    override fun getMustacheObject(): Any? {
        return if(host != null) DisclaimerObj(host!!) else null
    }

    override fun onStart() {
        super.onStart()
        host?.apply {
            firebaseScreen(getString(R.string.analytics_screen_full_disclaimer) ?: "DISCLAIMER_ERR")
        }
    }

    companion object {
        private const val TAG = "CCFragDisclaimer"
    }

}
