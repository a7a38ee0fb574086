package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

/**
 * What a user may do for a disposition level (cc/<lang>/triageOptions.json), e.g. call 911 or the
 * selected clinic.
 */
class SCETriageOption {
    var level: Int = 0
    var elements: List<CCAPIElement>? = null
}
