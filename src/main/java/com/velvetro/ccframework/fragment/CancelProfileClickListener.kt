package com.velvetro.ccframework.fragment

import android.view.View
import com.velvetro.ccframework.CCHostActivity

/**
 * Leaves a new profile without saving it.
 */
internal class CancelProfileClickListener(private val host: CCHostActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        host.onBackPressed()
    }
}
