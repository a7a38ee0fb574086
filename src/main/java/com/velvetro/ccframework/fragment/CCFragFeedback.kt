/*
 * Shows a text box and a send button. Sending with blank text only marks the box with an error.
 * Otherwise the text is composed into an e-mail through ACSendEmailAction, which is executed, and
 * a send_feedback event is logged. A screen view is logged on every start.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.ccframework.R

/**
 * Feedback (view "CCFeedback"): the user writes feedback and sends it by e-mail to the app's
 * support address (extraRecipient, from app.json support_email).
 */
class CCFragFeedback : CCBaseFragment() {

    var extraRecipient: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_feedback, container, false)
        val host = ccHost ?: return rootView
        // A title set before the view is made is kept, and a blank one becomes the default
        // feedback title.
        if (title.isBlank()) title = host.getString(R.string.title_feedback)

        val feedbackEdit = rootView.findViewById<EditText>(R.id.feedback_edit)
        val sendIcon = rootView.findViewById<TextView>(R.id.btn_send_icon)
        sendIcon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        sendIcon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-envelope")
        rootView.findViewById<View>(R.id.btn_send).setOnClickListener {
            val text = feedbackEdit.text.toString()
            if (text.isBlank()) {
                feedbackEdit.error = host.getString(R.string.msg_feedback_empty)
                return@setOnClickListener
            }
            val email = ACSendEmailAction(host)
            // A null or blank recipient is skipped, leaving the action's own recipients unchanged.
            extraRecipient?.takeIf { it.isNotBlank() }?.let { email.addToRecipient(it) }
            // The subject string gets two format arguments: the app's long name and its version
            // name.
            email.subject = host.getString(R.string.feedback_subject, host.getString(R.string.app_long_name), host.getVersionName())
            // The message is read as HTML, so the text is escaped and keeps its line breaks.
            email.message = TextUtils.htmlEncode(text).replace("\n", "<br>")
            email.execute()
            // The event is logged once execute returns; nothing here checks whether the mail was
            // actually sent.
            firebaseEvent("send_feedback")
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(title)
    }
}
