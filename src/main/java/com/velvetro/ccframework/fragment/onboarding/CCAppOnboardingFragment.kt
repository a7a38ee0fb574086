package com.velvetro.ccframework.fragment.onboarding

import com.velvetro.acframework.data.ACViewPage
import com.velvetro.acframework.fragment.ACTutorialFragment
import com.velvetro.acframework.fragment.ACTutorialPageAdapter
import com.velvetro.ccframework.adapter.cc.CCAppOnboardingAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import org.json.JSONObject

/**
 * The app's onboarding pages ("onboard moments") of an onboard group, shown over the main menu on
 * the first launch, after an update (isVersionSpecific) and from the tutorial button. Each page is
 * an element: its title, its subtitle as the message and its bg_img_def as the picture.
 */
class CCAppOnboardingFragment : ACTutorialFragment() {

    var onboardGroup: CCAPIDataOnboardGroup? = null
    var isVersionSpecific: Boolean = false

    override fun makeAdapter(): ACTutorialPageAdapter? {
        val host = acHost ?: return null
        val elements = onboardGroup?.pages ?: return null
        val pages = elements.map { e ->
            val jso = JSONObject().put("title", e.title ?: "").put("message", e.subtitle ?: "")
            e.bg_img_def?.let { jso.put("image_and", "${it.iid}.${it.ext ?: "png"}") }
            ACViewPage(jso)
        }
        pageCount = pages.size
        return CCAppOnboardingAdapter(host, pages)
    }

    override fun openAnalytics() {
        acHost?.firebaseEvent(if (isVersionSpecific) "open_update_onboarding" else "open_onboarding")
    }

    override fun closeAnalytics() {
        acHost?.firebaseEvent(if (isVersionSpecific) "close_update_onboarding" else "close_onboarding")
    }
}
