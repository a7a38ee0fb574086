package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

/**
 * Only sets the type; execute() is inherited.
 */
class CCCallDoctorAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_CALL_DOCTOR) {
    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"
    }
}
