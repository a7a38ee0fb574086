/*
 * Builds a mailto URI from the recipient lists, subject and HTML message, and hands it to a
 * chooser of apps that handle SENDTO. Recipients build up as comma-separated strings through the
 * add methods. execute fills in defaults for a missing subject or message. Errors reach the user
 * as a toast, not the caller.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.text.HtmlCompat

import com.velvetro.acframework.ACHostActivity

class ACSendEmailAction(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SEND_EMAIL) {
    var toRecipients: String? = null
    var ccRecipients: String? = null
    var bccRecipients: String? = null
    var subject: String? = null
    var message: String? = null

    /**
     * For example, adding "a@x" and then "b@x" gives "a@x,b@x".
     */
    fun addToRecipient(s: String) {
        if (toRecipients == null) {
            toRecipients = s
        } else {
            toRecipients = toRecipients + "," + s
        }
    }

    fun addCcRecipient(s: String) {
        if (ccRecipients == null) {
            ccRecipients = s
        } else {
            ccRecipients = ccRecipients + "," + s
        }
    }

    fun addBccRecipient(s: String) {
        if (bccRecipients == null) {
            bccRecipients = s
        } else {
            bccRecipients = bccRecipients + "," + s
        }
    }

    override fun execute(): Boolean {
        try {
            // The defaults mean "?subject=" and the body are always appended, so cc and bcc can
            // always start with "&".
            if (message == null) message = " "
            if (subject == null) subject = ""

            val mailto = StringBuilder(255)
            mailto.append("mailto:")
            if (toRecipients != null) {
                mailto.append(toRecipients)
            }

            // Only the subject and the body are URI-encoded.
            mailto.append("?subject=")
            mailto.append(Uri.encode(subject))

            if (ccRecipients != null) {
                mailto.append("&cc=")
                mailto.append(ccRecipients)
            }
            if (bccRecipients != null) {
                mailto.append("&bcc=")
                mailto.append(bccRecipients)
            }
            if (message != null) {

                mailto.append("&body=")

                // HTML is turned into plain text before encoding, so "<b>Hi</b>" becomes "Hi".
                val body = HtmlCompat.fromHtml(message!!, HtmlCompat.FROM_HTML_MODE_LEGACY)

                mailto.append(Uri.encode(body.toString()))
            }

            Log.i(TAG, "" + mailto.toString())

            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailto.toString()))
            host.startActivity(Intent.createChooser(intent, "Send Mail..."))
        } catch (e1: Exception) {
            toast("Failed to Send Email " + e1.message)
            e1.printStackTrace()
        }

        // Returns true even when sending failed, because the failure has already been shown as a
        // toast.
        return true
    }

    companion object {
        private const val TAG = "ACSendEmailAction"
        const val ACTION_TYPE_SEND_EMAIL = "sendEmail"
    }
}
