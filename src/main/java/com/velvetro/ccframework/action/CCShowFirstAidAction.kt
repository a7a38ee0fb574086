/*
 * Delegates to an ACShowViewAction that pushes the view named by CCFragFirstAid.VIEW_NAME and
 * returns whatever that action's execute reports.
 */
package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.symptomchecker.CCFragFirstAid

/**
 * Pushes the first-aid index (the CCFirstAid view).
 */
class CCShowFirstAidAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_FIRST_AID
) {
    /**
     * Only the view and the mode are set, with no template, title or resource given.
     */
    override fun execute(): Boolean = ACShowViewAction(host).apply {
        view = CCFragFirstAid.VIEW_NAME
        mode = ACShowViewAction.MODE_PUSH
    }.execute()

    companion object {
        const val ACTION_TYPE_SHOW_FIRST_AID = "showFirstAid"
    }
}
