package com.velvetro.ccframework.fragment

import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.ccframework.CCHostActivity

/**
 * Back in the nav bar of a profile: with unsaved changes it first asks whether to discard them.
 */
internal class ResumeNavAction(private val host: CCHostActivity, private val frag: CCFragProfile) : ACNavBarAction() {

    override fun onAction() {
        val back = object : ACNavBarAction() {
            override fun onAction() {
                host.onBackPressed()
            }
        }
        if (frag.areNewChanges()) {
            frag.warnInsteadOfLeaving(back)
        } else {
            back.onAction()
        }
    }
}
