package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.util.SelectedContact

/**
 * Shows the selected (favourite) contact's card, as the tile menu's selector button does. With no
 * contact selected it shows nothing; CCHostActivity.filterTriageOptions leaves it out then.
 */
class CCShowSelectedContactAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_SELECTED_CONTACT
) {
    override fun execute(): Boolean {
        val ccHost = host as CCHostActivity
        val prefs = ccHost.ccPrefsHelper
        if (prefs?.hasSelectedContact() != true) return false
        return show(ccHost, prefs.getSelectedContact())
    }

    companion object {
        const val ACTION_TYPE_SHOW_SELECTED_CONTACT = "showSelContact"

        /** Pushes the selectable card of [selected], titled with its stored label. */
        fun show(host: CCHostActivity, selected: SelectedContact): Boolean {
            val action = ACShowViewAction(host)
            action.view = "CCSelectableContact"
            action.resource = selected.contactId
            action.template = selected.templateId
            action.title = selected.label
            action.mode = ACShowViewAction.MODE_PUSH
            return action.execute()
        }
    }
}
