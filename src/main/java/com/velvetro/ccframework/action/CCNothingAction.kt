/*
 * Shows a fixed toast and reports success; CCAction resolves both the type "nothing" and a missing
 * type to this action.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCNothingAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_NOTHING) {
    override fun execute(): Boolean {
        toast("CCNothingAction Reason: type=null")
        return true
    }
    companion object {
        const val ACTION_TYPE_NOTHING = "nothing"
    }
}
