package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity

/**
 * Shows the selected (favourite) contact's card, as the tile menu's selector button does. With no
 * contact selected it shows nothing; CCHostActivity.filterTriageOptions leaves it out then.
 */
class CCShowSelectedContactAction(host: CCHostActivity) : CCAction(
    host,
    ACTION_TYPE_SHOW_SELECTED_CONTACT
) {
    override fun execute(): Boolean {
        val prefs = (host as CCHostActivity).ccPrefsHelper
        if (prefs?.hasSelectedContact() != true) return false
        val selected = prefs.getSelectedContact()
        val action = ACShowViewAction(host)
        action.view = "CCSelectableContact"
        action.resource = selected.contactId
        action.template = selected.templateId
        action.title = selected.label
        action.mode = ACShowViewAction.MODE_PUSH
        return action.execute()
    }

    companion object {
        const val ACTION_TYPE_SHOW_SELECTED_CONTACT = "showSelContact"
    }
}
