/*
 * Receives a broadcast, rebuilds a notification from its extras, stores it in the host's
 * notification list and shows it as an alert. onReceive reads the extras through noteFromBundle.
 * It then adds at most one "open now" button, taking the url over the action, plus a dismiss
 * button, and runs the alert.
 */
package com.velvetro.acframework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowAlertAction

class ACBroadcastReceiver(val host: ACHostActivity) : BroadcastReceiver() {

    companion object {
        private const val TAG = "ACBroadcastReceiver"
    }

    /**
     * Any exception thrown here is logged and swallowed, so a bad broadcast never escapes the
     * receiver.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            var bundle = intent?.extras
            var note = noteFromBundle(bundle)
            if (!note.isEmpty()) {
                host.notificationList.add(note)
                var alert_action = ACShowAlertAction(host)
                alert_action.alert.title = note.title
                alert_action.alert.message = note.message
                // The data-payload icon wins over the notification icon, and "" is used when both
                // are null.
                alert_action.alert.icon = note.data_icon ?: note.icon ?: ""

                // A non-blank url takes priority, and the action string is only tried in the else
                // branch. If both are null or blank, the alert has just the dismiss button.
                var action_url = note.url
                if (action_url != null && !action_url.isBlank()) {
                    alert_action.alert.buttons.add(ACActionElement(alert_action.alert.host).apply {
                        this.action = ACOpenURLAction(host).apply {
                            this.url = note.url
                        }
                        this.layout = ACElementLayout().apply {
                            this.title = host.getString(R.string.open_now)
                        }
                    })
                } else {
                    action_url = note.action
                    if (action_url != null && !action_url.isBlank()) {
                        alert_action.alert.buttons.add(ACActionElement(alert_action.alert.host).apply {
                            // The action string is parsed into a temporary ACAction, and its
                            // subclassAction becomes the button's action.
                            val subclassAction = ACAction(host).apply {
                                this.fromURLString(note.action)
                            }.subclassAction
                            this.action = subclassAction
                            this.layout = ACElementLayout().apply {
                                this.title = host.getString(R.string.open_now)
                            }
                        })
                    }
                }

                alert_action.alert.cancel_button_title = alert_action.alert.host.getString(R.string.dismiss)

                alert_action.alert.timeout = 4000
                alert_action.execute()
            } else {
                Log.e(TAG, "The Note from the broadcast event was empty")
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
        }
    }

    /**
     * A null bundle yields a default note. Missing title or message become "", while icon,
     * data_icon, action and url stay null. The extras "color" and "sound" are not read here.
     */
    private fun noteFromBundle(ext: Bundle?): ACNotification {
        var note = ACNotification()

        if (ext != null) {
            note.title = ext.getString("title") ?: ""
            note.message = ext.getString("message") ?: ""
            note.icon = ext.getString("icon")
            note.data_icon = ext.getString("data_icon")
            note.action = ext.getString("action")
            note.url = ext.getString("url")
        }

        return note
    }
}
