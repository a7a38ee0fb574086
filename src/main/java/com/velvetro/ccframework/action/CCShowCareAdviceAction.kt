package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

/**
 * Passes only the type "showCareAdvice" to CCAction and defines no members.
 */
class CCShowCareAdviceAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_CARE_ADVICE
) {

    companion object {
        const val ACTION_TYPE_SHOW_CARE_ADVICE = "showCareAdvice"
    }
}
