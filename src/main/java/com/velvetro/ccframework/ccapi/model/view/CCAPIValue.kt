package com.velvetro.ccframework.ccapi.model.view

/**
 * A tag value of an element; onboarding pages find their tile by it.
 */
class CCAPIValue {
    var value: String? = null
}
