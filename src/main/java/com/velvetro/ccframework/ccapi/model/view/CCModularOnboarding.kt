/*
 * Builds a list of onboarding pages from JSON. The init block stores the host before parsing
 * because each page constructor needs it, then fromJSON runs shallow base parsing and turns each
 * entry of the pages array into a CCModularOnboardingPage. A null JSON object leaves pages empty.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import org.json.JSONObject

class CCModularOnboarding(jso: JSONObject?, ccHost: CCHostActivity) : JsonableBase() {
    var pages: MutableList<CCModularOnboardingPage> = ArrayList()

    protected var ccHost: CCHostActivity

    companion object {
        private val TAG = "CCModularOnboarding"
        const val PROP_PAGES = "pages"
    }

    init {
        this.ccHost = ccHost

        if (jso != null) {
            fromJSON(jso)
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // base parsing
            fromJSONShallow(jso)

            // parse the pages
            if (jso.has(PROP_PAGES)) {

                val jsonArr = jso.getJSONArray(PROP_PAGES)
                // Replaces any earlier list, so calling fromJSON again does not append; a missing
                // pages key keeps the current list.
                pages = ArrayList(jsonArr.length())
                for (i in 0..jsonArr.length() - 1) {
                    pages.add(CCModularOnboardingPage(jsonArr.getJSONObject(i), ccHost))
                }
            }
        } catch (e: Exception) {
            // A parse error is only printed, so pages built before the failing entry stay in the
            // list.
            e.printStackTrace()
        }
    }

    val size: Int
        get() = pages.size

}
