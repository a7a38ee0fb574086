/*
 * Renders a content item picked by type and resource from the host's content provider, and turns
 * acaction links into CC actions. getMustacheObject always returns the same three keys, each empty
 * when the lookup fails, so the template always receives every field. The right nav choice made
 * through rightNavShowRules is applied in onResume, so it must be set before the fragment resumes.
 * The analytics screen name is sent on each start.
 */
package com.velvetro.ccframework.fragment.mustache

import android.net.Uri
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import org.json.JSONObject

/**
 * A first-aid (type "specialtopic-fa"), parent-advice ("specialtopic-pam"), special ("specialtopic-st")
 * or dosage ("specialtopic-d") page: the content named by resource, rendered through the
 * "specialtopic" template. acaction:// links in the page (call911, callPoisonControl...) run their
 * CC action.
 */
class CCFragSpecialTopic : ACMustacheFragment() {

    /**
     * Every instance shares the same back-stack tag.
     */
    override val backstackTag: String = TAG

    var resource: String? = null
    var type: String? = null
    var analyticsScreen: String? = null

    // Set by rightNavShowRules; when null the right nav is left as it is.
    private var showSymptomSummary: Boolean? = null
    /**
     * Only consulted when showSymptomSummary is not true; it can only be set through
     * rightNavShowRules.
     */
    private var showTutorial = false

    fun rightNavShowRules(showSymptomSummary: Boolean, showTutorial: Boolean) {
        this.showSymptomSummary = showSymptomSummary
        this.showTutorial = showTutorial
    }

    override fun getMustacheObject(): Any? {
        val cp = (acHost as? CCHostActivity)?.scContentProvider
        // A missing resource becomes an empty id, which is passed to the content provider as is.
        val id = resource ?: ""
        var title: String? = null
        var text: String? = null
        var copyright: String? = null
        when (type) {
            TYPE_FIRST_AID, TYPE_SPECIAL_TOPIC -> cp?.getSpecialTopic(id)?.let { title = it.getTitle(); text = it.text }
            // Parent-advice topics are looked up by number: "12" gives 12, while a non-numeric id
            // such as "abc" falls back to 0.
            TYPE_PARENT_ADVICE -> cp?.getPAMTopic(id.toIntOrNull() ?: 0)?.let { title = it.getTitle(); text = it.text }
            TYPE_DOSAGE -> cp?.getDosage(id)?.let { title = it.title; text = it.text; copyright = it.copyright }
        }
        // An unknown type or a failed lookup yields three empty strings.
        return mapOf("title" to (title ?: ""), "text" to (text ?: ""), "copyright" to (copyright ?: ""))
    }

    override fun handleHref(url: String): Boolean {
        val host = acHost as? CCHostActivity
        // The prefix test matches any URL starting with that text; without a CCHostActivity even
        // those go to the base handling.
        if (url.startsWith("acaction") && host != null) {
            val uri = Uri.parse(url)
            val json = JSONObject().put("type", uri.authority ?: "")
            uri.queryParameterNames.forEach { json.put(it, uri.getQueryParameter(it)) }
            val action = CCAction(host)
            action.fromJSON(json)
            // The link counts as handled exactly when the action's execute returns true.
            return action.getSubclassAction().execute()
        }
        return super.handleHref(url)
    }

    override fun onStart() {
        super.onStart()
        acHost?.firebaseScreen(analyticsScreen)
    }

    override fun onResume() {
        super.onResume()
        val host = acHost as? CCHostActivity ?: return
        when {
            // Precedence: symptom summary true wins over the tutorial, and the tutorial wins over
            // hiding; with showSymptomSummary null and no tutorial, the right nav is left
            // unchanged.
            showSymptomSummary == true -> host.setRightNavToSymptomSummary()
            showTutorial -> host.setRightNavToTutorial()
            showSymptomSummary == false -> host.hideRightNav()
        }
    }

    companion object {
        const val TAG = "CCFragSpecialTopic"
        /**
         * The type set by the caller must equal one of these strings; anything else renders empty
         * fields.
         */
        const val TYPE_FIRST_AID = "specialtopic-fa"
        const val TYPE_PARENT_ADVICE = "specialtopic-pam"
        const val TYPE_SPECIAL_TOPIC = "specialtopic-st"
        const val TYPE_DOSAGE = "specialtopic-d"
    }
}
