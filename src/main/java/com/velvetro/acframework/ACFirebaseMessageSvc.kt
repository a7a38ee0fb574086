/*
 * Receives Firebase Cloud Messaging callbacks and forwards each incoming message as an in-process
 * local broadcast with action "ACNotify". The broadcaster is created in onCreate, and messages are
 * only forwarded once it exists. Each notification field and data entry is copied into its own
 * intent extra inside a separate try, and the intent is then sent. The other callbacks mostly log
 * and defer to the superclass, and onNewToken also fetches the instance ID asynchronously.
 */
package com.velvetro.acframework

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ACFirebaseMessageSvc : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ACFirebaseMessageSvc"
    }

    init {
        Log.e(TAG, "ACFirebase service init")
    }

    /**
     * Stays null until onCreate runs, and while it is null onMessageReceived skips broadcasting
     * entirely.
     */
    public var broadcaster : LocalBroadcastManager? = null

    override fun onCreate() {
        super.onCreate()
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onDeletedMessages() {
        Log.e(TAG, "onDeletedMessages")
        super.onDeletedMessages()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            Log.e(TAG, "onMessageRecieved ${remoteMessage.notification?.body}")
            if (broadcaster != null) {
                // Receivers must register for this exact action string to get the forwarded
                // message.
                val intent = Intent("ACNotify")

                // Each extra sits in its own try, so a failure drops only that field and the
                // broadcast still goes out.
                try {
                    intent.putExtra("title", remoteMessage.notification?.title)
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                try {
                    intent.putExtra("message", remoteMessage.notification?.body)
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                try {
                    intent.putExtra("color", remoteMessage.notification?.color)
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                try {
                    intent.putExtra("icon", remoteMessage.notification?.icon)
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                try {
                    // The elvis with null has no effect, so a missing sound is stored as a null
                    // extra.
                    intent.putExtra("sound", remoteMessage.notification?.sound?: null)
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                //Data side
                try {
                    // Values from the data payload may be null when a key is absent. The data
                    // "icon" goes under "data_icon" so it does not overwrite the notification icon
                    // stored above.
                    intent.putExtra("action", remoteMessage.data["action"])
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                try {
                    intent.putExtra("data_icon", remoteMessage.data["icon"])
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                try {
                    intent.putExtra("url", remoteMessage.data["url"])
                }
                catch (ex: Exception) {
                    Log.e(TAG, ex.message.toString())
                }

                broadcaster?.sendBroadcast(intent)
            }

            // The superclass is called after broadcasting, and any failure in the whole method is
            // logged, not rethrown.
            super.onMessageReceived(remoteMessage)
        }
        catch (ex: Exception) {
            Log.e(TAG, "${ex.message} : Error MessageSvc.onMessageReceived")
        }
    }

    override fun onMessageSent(msgId: String) {
        Log.e(TAG, "onMessageSent ${msgId}")
        super.onMessageSent(msgId)
    }

    /**
     * The instance ID is fetched asynchronously. On failure the listener returns early, and on
     * success the token is only logged.
     */
    override fun onNewToken(tok: String) {
        Log.e(TAG, "onNewToken ${tok}")
        super.onNewToken(tok)

        try {
             FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token

                // Log it
                Log.d(TAG, token.toString())
            }
        }
        catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
        }

    }

    override fun onSendError(msgId: String, ex: Exception) {
        Log.e(TAG, "onSendError ${msgId} ${ex}")
        super.onSendError(msgId, ex)
    }


}
