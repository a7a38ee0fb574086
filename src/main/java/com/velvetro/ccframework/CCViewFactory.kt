/*
 * Builds the fragment for a requested view by matching the view name of an ACShowViewAction
 * against a fixed set of names, and hands any other name to ACViewFactory. Several cases fill the
 * new fragment from ccHost's apiContentProvider (mustache templates, contact view models, menus)
 * or from the bundled app.json, and a few log an analytics event through ccHost first. Mustache
 * fragments are the only ones kept between calls, in a map keyed by template name. Whatever
 * fragment comes out, the request's action is attached to it as showViewAction before it is
 * returned.
 */
package com.velvetro.ccframework

import android.util.Log
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPISelectableContactViewModel
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragFeedback
import com.velvetro.ccframework.fragment.CCFragMedsRoot
import com.velvetro.ccframework.fragment.CCFragProfileList
import com.velvetro.ccframework.fragment.CCFragSettings
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragButtonMenu
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.mustache.CCMustacheFragment
import com.velvetro.ccframework.fragment.symptomchecker.CCFragFirstAid
import com.velvetro.ccframework.fragment.symptomchecker.CCFragPAM
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomBrowser
import com.velvetro.ccframework.mustache.CCMustacheObj
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFacilitySearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.view.CFMustacheFragment

open class CCViewFactory(val ccHost: CCHostActivity): ACViewFactory(ccHost) {
    private var ccf: CCFragSymptomBrowser? = null

    /**
     * Lets callers that have only a name use the same dispatch; the new action has only its view
     * set, so cases that read resource, template or title get ACShowViewAction's defaults.
     */
    override fun getView(viewName: String) :ACBaseFragment? {
        val action = ACShowViewAction(ccHost)
        action.view = viewName
        return getView(action)
    }

    // Mustache fragments cached by template name
    private val mustacheFragments: MutableMap<String, CCMustacheFragment> = mutableMapOf()

    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        // A null view name is logged and replaced by an empty string, which then goes through the
        // matching below like any other name instead of ending the call.
        val viewName = action.view ?: {
            Log.e(TAG, "getView(): viewName was null!")
            ""
        }()

        val f: ACBaseFragment? = when (viewName) {
            CCFragFirstAid.VIEW_NAME -> CCFragFirstAid()
            CCFragProfileList.VIEW_NAME -> CCFragProfileList()
            CCFragProfileSelect.VIEW_NAME -> {
                // The analytics event is logged on every request for this view, since every
                // request builds a new fragment.
                ccHost.firebaseEvent("enter_symptoms")
                CCFragProfileSelect()
            }
            CCFragPAM.VIEW_NAME -> {
                ccHost.firebaseEvent("enter_parent_advice")
                CCFragPAM()
            }
            "CCMedications" -> {
                ccHost.firebaseEvent("enter_meds")
                CCFragMedsRoot()
            }
            "CCFeedback" -> {
                val feedbackFragment = CCFragFeedback()
                try {
                    // The support address is read from the bundled app.json on each request; if
                    // the file is absent, or reading or parsing throws, the error is printed and
                    // the fragment is still returned, just without extraRecipient set.
                    val appJson = getFileJSON(ccHost, "cc", "app.json")
                    if (appJson != null) {
                        feedbackFragment.extraRecipient = CCAPIDataApp(appJson).support_email
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace();
                }
                feedbackFragment
            }
            "CCSettings" -> CCFragSettings()
            CCMustacheFragment.VIEW_NAME -> {
                // Stays null when the action carries no template name, so the factory returns null
                // for that request.
                var f: CCMustacheFragment? = null
                val templateName = action.template
                if (templateName != null) {
                    val mustacheTemplate = ccHost.apiContentProvider?.getApiMustacheTemplate(templateName)
                    // One fragment per template name is kept for the factory's lifetime, once its
                    // template is found. A fragment made while its template is missing is not
                    // kept, so a later request picks up a template that has arrived since.
                    if (mustacheFragments.containsKey(templateName)) {
                        // A cached fragment is returned as is, so the same instance serves every
                        // later request for this template, and the showViewAction set at the end
                        // of getView is replaced each time.
                        f = mustacheFragments[templateName]
                    } else {
                        f = CCMustacheFragment()
                        if (mustacheTemplate != null) {
                            f.setCcapiMustacheTemplate(mustacheTemplate)
                            mustacheFragments[templateName] = f
                        } else {
                            Log.e(TAG, "Template for $templateName not found in content!")
                        }
                    }
                }
                f
            }
            "CCContact", "CCSelectableContact" -> {
                // A new fragment is returned even when no model is found (resource or template
                // missing, or the provider returns null), and its model is then left unset.
                val f = CCFragContact()
                // Check the API Content Provider for a CCAPIContactViewModel
                val resource = action.resource
                val template = action.template
                var ccm: CCAPIContactViewModel? = null
                if (resource != null && template != null) {
                    ccm = ccHost.apiContentProvider?.getApiContactViewModel(resource, template)
                }
                if (ccm != null) {
                    when(viewName) {
                        "CCSelectableContact" -> {
                            // The selectable variant wraps the same model with the action's title,
                            // using an empty string when there is none.
                            f.model = CCAPISelectableContactViewModel(ccm, action.title ?: "")
                        }
                        "CCContact" -> {
                            f.model = ccm
                        }
                    }
                }
                f
            }
            "CCListMenu", "CCSelectableContactMenu" -> {
                val menuFragment = CCFragListMenu()
                // Check the API Content Provider for a CCAPIMenu
                val resource = action.resource
                // The resource goes to getApiMenu as is, even when null; the button menu case
                // below passes an empty string instead.
                val ccm: CCAPIMenu? = ccHost.apiContentProvider?.getApiMenu(resource)
                menuFragment.menu = ccm
                menuFragment.showViewAction = action
                menuFragment
            }
            "CCButtonMenu", "CCImageButtonMenu" -> {
                val menuFragment = CCFragButtonMenu()
                // Check the API Content Provider for a CCAPIMenu
                val resource = action.resource ?: ""
                val ccm: CCAPIMenu? = ccHost.apiContentProvider?.getApiMenu(resource)
                menuFragment.menu = ccm
                menuFragment
            }
            "CCFragSpecialTopic" -> {
                val f = CCFragSpecialTopic()
                // The action's original template is copied into the fragment's type before the
                // template on the action is overwritten, so the order matters: with template
                // "asthma", f.type becomes "asthma" while the action, which is attached to the
                // fragment below, now carries "specialtopic".
                f.resource = action.resource
                f.type = action.template
                action.template = "specialtopic"
                f
            }
            CFContactResultsFragment.VIEW_NAME -> {
                // Each CF fragment gets the action inside its case, and the assignment at the end
                // of getView sets the same value again.
                val f = CFContactResultsFragment()
                f.showViewAction = action
                f
            }
            CFContactSearchFragment.VIEW_NAME -> {
                val f = CFContactSearchFragment()
                f.showViewAction = action
                f
            }
            CFFacilityFragment.VIEW_NAME -> {
                val f = CFFacilityFragment()
                f.showViewAction = action
                f
            }
            CFMustacheFragment.VIEW_NAME -> {
                val f = CFMustacheFragment()
                f.showViewAction = action
                f
            }
            CFFavoritesFragment.VIEW_NAME -> {
                val f = CFFavoritesFragment()
                f.showViewAction = action
                f
            }
            CFContactFragment.VIEW_NAME -> {
                val f = CFContactFragment()
                f.showViewAction = action
                f
            }
            // This is the only CF fragment not given the action inside its case; it still gets it
            // from the assignment at the end.
            CFFacilitySearchFragment.VIEW_NAME -> CFFacilitySearchFragment()
            CFFacilityResultsFragment.VIEW_NAME -> {
                val f = CFFacilityResultsFragment()
                f.showViewAction = action
                f
            }
            else -> {
                super.getView(action)
            }
        }
        // Runs for every non-null result, including cached mustache fragments and fragments from
        // ACViewFactory, so a fragment always holds the latest action it was requested with.
        f?.showViewAction = action
        return f
    }

    /**
     * The template name is not used: each call gets a new CCMustacheObj bound to ccHost.
     */
    override fun getACMustacheObject(templateName: String): Any? {
        return CCMustacheObj(ccHost)
    }

    companion object {
        private const val TAG = "CCViewFactory"
    }
}
