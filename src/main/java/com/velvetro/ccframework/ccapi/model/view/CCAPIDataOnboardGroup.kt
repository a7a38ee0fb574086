package com.velvetro.ccframework.ccapi.model.view

/**
 * An onboarding group (cc/<lang>/onboardGroup/<id>.json): the pages shown on first launch or
 * after an update. Each page is an element: title, subtitle as its text, bg_img_def as its picture.
 */
class CCAPIDataOnboardGroup {
    var id: Int = 0
    var title: String? = null
    var pages: List<CCAPIElement>? = null
}
