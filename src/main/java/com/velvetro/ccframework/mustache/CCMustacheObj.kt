package com.velvetro.ccframework.mustache

import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.acframework.mustache.ACMustacheStyle
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom

/** The theme values of the templates ({{style.primaryColor}} etc.). */
typealias CCMustacheStyle = ACMustacheStyle

/** Data of the content web pages (master.mustache with the "ccstyle" and "body" partials). */
typealias CCMustacheObj = ACMustacheObj

/**
 * Data of the care-advice page: the last symptom topic viewed ({{#topic}}{{title}},
 * {{#advice}}{{{adjustedText}}} {{footer}}{{/advice}}, {{disclaimer}}, {{copyright}}) and the
 * symptom chosen last ({{#symptom}}{{text}} {{disposition}}{{/symptom}}).
 */
class CareAdviceObj(host: CCHostActivity) : ACMustacheObj(host) {
    val topic: SCTopic? = host.scContentProvider?.getTopic(host.encounter.lastSCETopicViewed?.id ?: "0")
    val symptom: SCESymptom? = host.encounter.summary.symptomsSelected.firstOrNull()
}

/**
 * Data of the disclaimer page: {{appName}} and {{privacyPolicyUrl}}.
 */
class DisclaimerObj(host: CCHostActivity) : ACMustacheObj(host) {
    val appName: String = host.getString(R.string.app_long_name)
    val privacyPolicyUrl: String? = host.ccAppConfig?.privacy_policy_url
}
