package com.velvetro.ccframework.fragment.mustache

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

/**
 * The disclaimer shown until it is accepted: the disclaimer page with an accept button, which
 * stores the acceptance and shows the first screen.
 */
class CCFragInitialDisclaimer : CCFragDisclaimer() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val page = super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.ac_frag_initial_disclaimer, container, false) as LinearLayout
        root.addView(page, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.findViewById<View>(R.id.btn_accept).setOnClickListener {
            val host = acHost as? CCHostActivity ?: return@setOnClickListener
            host.acceptDisclaimer()
            host.showInitialFragment()
        }
        return root
    }
}
