package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

/**
 * Passes only the type "showFirstAid" to CCAction and defines no members.
 */
class CCShowFirstAidAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_FIRST_AID
) {
    companion object {
        const val ACTION_TYPE_SHOW_FIRST_AID = "showFirstAid"
    }
}
