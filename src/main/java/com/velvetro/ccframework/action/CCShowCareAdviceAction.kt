/*
 * Builds one ACShowViewAction with the care advice template, a title from the encounter's last
 * viewed topic and a new CCFragCareAdvice, then returns that action's execute result.
 */
package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProblem

/**
 * Pushes the care advice page of the encounter's last viewed topic, as CCFragProblem does for a
 * home-care symptom.
 */
class CCShowCareAdviceAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_CARE_ADVICE
) {
    override fun execute(): Boolean {
        val action = ACShowViewAction(host)
        action.template = CCFragProblem.CARE_ADVICE_TEMPLATE
        // With no topic viewed yet, the safe call leaves the title null.
        action.title = (host as CCHostActivity).encounter.lastSCETopicViewed?.title
        // The fragment is handed this same action, and that link is in place before execute runs.
        action.fragment = CCFragCareAdvice().also { it.showViewAction = action }
        action.mode = ACShowViewAction.MODE_PUSH
        return action.execute()
    }

    companion object {
        const val ACTION_TYPE_SHOW_CARE_ADVICE = "showCareAdvice"
    }
}
