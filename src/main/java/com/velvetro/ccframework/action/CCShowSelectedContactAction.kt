package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

/**
 * Passes only the type "showSelContact" to CCAction and defines no members.
 */
class CCShowSelectedContactAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_SELECTED_CONTACT
) {
    companion object {
        const val ACTION_TYPE_SHOW_SELECTED_CONTACT = "showSelContact"
    }
}
