package com.velvetro.acframework.data.action

import android.os.CountDownTimer

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACAlert

import org.json.JSONObject

class ACShowAlertAction(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SHOW_ALERT)
{
    companion object
    {
        private const val TAG = ""
        const val ACTION_TYPE_SHOW_ALERT = "acShowAlert"
    }

    val alert = ACAlert(host)

    /**
     * The alert's fields (title, message, buttons, cancel_button_title, timeout) are read from the
     * action's own JSON. Each button gets its subclass action, as ACBroadcastReceiver builds them.
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        alert.fromJSON(jso)
        alert.buttons.forEach { it.action = it.action?.subclassAction }
    }

    override fun execute(): Boolean
    {
        val dialog = MaterialDialog(host)

        dialog.title(null, alert.title)
        dialog.message(null, alert.message)

        // Each button runs its own action on click: the first on the positive button, the next on
        // the neutral one. A missing layout title gives an empty label.
        alert.buttons.forEachIndexed { i, b ->
            val buttonText = b.layout?.title ?: ""
            (if (i == 0) dialog::positiveButton else dialog::neutralButton)(null, buttonText, {
                val action = b.action
                action?.execute()
            })
        }

        // An empty cancel title means no negative button.
        if (alert.cancel_button_title.isNotEmpty()) {
            dialog.negativeButton(null, alert.cancel_button_title, click = {

            })
        }

        // The interval equals the total time, so the timer only matters for onFinish, which
        // dismisses the dialog after timeout milliseconds.
        if (alert.timeout > 0) {
            object : CountDownTimer(alert.timeout, alert.timeout)
            {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    dialog.dismiss()
                }
            }.start()
        }
        dialog.show()
        return true
    }

}
