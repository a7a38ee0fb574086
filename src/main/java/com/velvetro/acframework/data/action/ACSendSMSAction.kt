/*
 * Opens an SMS composer through the host activity. execute replaces a null recipient and a null
 * message with empty strings and stores them back on the fields. It then builds a view intent on
 * an sms: URI for the recipient, adds the message as the sms_body extra and starts that intent.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony

import com.velvetro.acframework.ACHostActivity

class ACSendSMSAction(host: ACHostActivity):ACAction(host, ACTION_TYPE_SEND_SMS)
{
    var recipient: String? = null
    var message: String? = null

    companion object {
        val ACTION_TYPE_SEND_SMS = "sendSMS"
    }


    override fun execute(): Boolean
    {
        // A null recipient becomes empty so the URI reads "sms:" and not "sms:null". The empty
        // value stays on the field for later calls.
        if (recipient == null) {
            recipient = ""
        }
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + recipient)) // This filters to only SMS apps

        if (message == null) {
            message = ""
        }
        i.putExtra("sms_body", message)
        host.startActivity(i)
        // Returns true once the intent is handed to startActivity. Whether any app handles it is
        // not checked.
        return true
    }

    private fun sendWithDefaultApp():Boolean
    {
        val i: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val appName = Telephony.Sms.getDefaultSmsPackage(host)
            val rn = "5550100000"
            i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(rn))) // This ensures only SMS apps respond
            i.putExtra("sms_body", message)
            if (appName != null) {
                i.setPackage(appName)
            }
        } else {
            i = Intent(Intent.ACTION_VIEW)
            i.type = "vnd.android-dir/mms-sms"
            i.putExtra("address", "5550100000")
            i.putExtra("sms_body", message)
        }

        host.startActivity(i)
        return true
    }
}
