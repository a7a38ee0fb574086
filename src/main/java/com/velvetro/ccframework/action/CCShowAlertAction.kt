package com.velvetro.ccframework.action

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.ccframework.CCHostActivity

class CCShowAlertAction(protected var ccHost: CCHostActivity) : CCAction(
    ccHost,
    ACTION_TYPE_SHOW_ALERT) {

    companion object {
        private const val TAG = "CCShowAlertAction"
        const val ACTION_TYPE_SHOW_ALERT = "ccShowAlert"
    }

    var style =""
    var resource : String? = null


    override fun execute(): Boolean {
        // Returns false, showing nothing, when resource is null, the host has no content provider,
        // or no alert matches resource.
        val apiAlert =resource?.let{ ccHost.apiContentProvider?.getApiAlert(it)}?: return false

        val dialog = MaterialDialog(ccHost)
        dialog.title(null,apiAlert.title)
        dialog.message(null,apiAlert.message)

        // each ccButton runs its own CC action: the first on the positive button, the next on the
        // neutral one (a dialog has one positive button, and each call adds its click to it)
        for ( (i, ccButton) in apiAlert.ccButtons.withIndex() ) {
            (if (i == 0) dialog::positiveButton else dialog::neutralButton)(null,ccButton.title,{
                val ccAction = ccButton.makeCCAction(ccHost)

                // A button with a null title is logged with an empty item.
                ccHost.firebaseEvent("select_from_alert", "title" to apiAlert.title, "item" to (ccButton.title?:""))

                ccAction.getSubclassAction().execute()
            })
        }

        // Cancel only logs its selection.
        dialog.negativeButton(null,apiAlert.cancel_button_title,{
            ccHost.firebaseEvent("select_from_alert", "title" to apiAlert.title, "item" to apiAlert.cancel_button_title)
        })

        dialog.show()

        return true
    }

}
