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

/**
 * Maps view names to fragments; any name not matched here is passed to ACViewFactory.
 */
open class CCViewFactory(val ccHost: CCHostActivity): ACViewFactory(ccHost) {
    private var ccf: CCFragSymptomBrowser? = null

    /**
     * Wraps a bare name in a new action so both entry points share the same lookup.
     */
    override fun getView(viewName: String) :ACBaseFragment? {
        val action = ACShowViewAction(ccHost)
        action.view = viewName
        return getView(action)
    }

    // Mustache fragments cached by template name
    private val ccmslist: MutableMap<String, CCMustacheFragment> = mutableMapOf()

    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        // A missing view name is logged and becomes "", which matches no branch below and so goes
        // to the base factory.
        val viewName = action.view ?: {
            Log.e(TAG, "getView(): viewName was null!")
            ""
        }()

        val f: ACBaseFragment? = when (viewName) {
            "CCFirstAid" -> CCFragFirstAid()
            "CCHealthProfiles" -> CCFragProfileList()
            "CCSymptoms" -> {
                // The analytics event is sent each time the view is requested, before the fragment
                // is built.
                ccHost.firebaseEvent("enter_symptoms")
                CCFragProfileSelect()
            }
            "CCParentAdvice" -> {
                ccHost.firebaseEvent("enter_parent_advice")
                CCFragPAM()
            }
            "CCMedications" -> {
                ccHost.firebaseEvent("enter_meds")
                CCFragMedsRoot()
            }
            "CCFeedback" -> {
                val ffeedback = CCFragFeedback()
                // If app.json is missing or fails to parse, extraRecipient stays unset and the
                // fragment is still returned.
                try {
                    val aid = getFileJSON(ccHost, "cc", "app.json")
                    if (aid != null) {
                        ffeedback.extraRecipient = CCAPIDataApp(aid).support_email
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace();
                }
                ffeedback
            }
            "CCSettings" -> CCFragSettings()
            "CCWebview" -> {
                // With no template name this branch yields null.
                var f: CCMustacheFragment? = null
                val mname = action.template
                if (mname != null) {
                    val t = ccHost.apiContentProvider?.getApiMustacheTemplate(mname)
                    // One fragment per template name is kept for the factory's lifetime, once its
                    // template is found. A fragment made while its template is missing is not
                    // kept, so a later request picks up a template that has arrived since.
                    if (ccmslist.containsKey(mname)) {
                        f = ccmslist[mname]
                    } else {
                        f = CCMustacheFragment()
                        if (t != null) {
                            f.setCcapiMustacheTemplate(t)
                            ccmslist[mname] = f
                        } else {
                            Log.e(TAG, "Template for $mname not found in content!")
                        }
                    }
                }
                f
            }
            "CCContact", "CCSelectableContact" -> {
                val f = CCFragContact()
                // Check the API Content Provider for a CCAPIContactViewModel
                val mresource = action.resource
                val mtemplate = action.template
                var ccm: CCAPIContactViewModel? = null
                // Both resource and template are needed for the lookup; otherwise the contact
                // fragment has no model.
                if (mresource != null && mtemplate != null) {
                    ccm = ccHost.apiContentProvider?.getApiContactViewModel(mresource, mtemplate)
                }
                if (ccm != null) {
                    when(viewName) {
                        "CCSelectableContact" -> {
                            // A missing title becomes "".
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
                val f2 = CCFragListMenu()
                // Check the API Content Provider for a CCAPIMenu
                val mresource = action.resource
                // The resource is passed as is, possibly null, unlike the button menu below, which
                // substitutes "".
                val ccm: CCAPIMenu? = ccHost.apiContentProvider?.getApiMenu(mresource)
                f2.menu = ccm
                f2.showViewAction = action
                f2
            }
            "CCButtonMenu", "CCImageButtonMenu" -> {
                val f2 = CCFragButtonMenu()
                // Check the API Content Provider for a CCAPIMenu
                val mresource = action.resource ?: ""
                val ccm: CCAPIMenu? = ccHost.apiContentProvider?.getApiMenu(mresource)
                f2.menu = ccm
                f2
            }
            "CCFragSpecialTopic" -> {
                val f = CCFragSpecialTopic()
                f.resource = action.resource
                f.type = action.template
                action.template = "specialtopic"
                f
            }
            "CFContactResults" -> {
                val f = CFContactResultsFragment()
                f.showViewAction = action
                f
            }
            "CFContactSearch" -> {
                val f = CFContactSearchFragment()
                f.showViewAction = action
                f
            }
            "CFFacility" -> {
                val f = CFFacilityFragment()
                f.showViewAction = action
                f
            }
            "CFMustache" -> {
                val f = CFMustacheFragment()
                f.showViewAction = action
                f
            }
            "CFFavorites" -> {
                val f = CFFavoritesFragment()
                f.showViewAction = action
                f
            }
            "CFContact" -> {
                val f = CFContactFragment()
                f.showViewAction = action
                f
            }
            "CFFacilitySearch" -> CFFacilitySearchFragment()
            "CFFacilityResults" -> {
                val f = CFFacilityResultsFragment()
                f.showViewAction = action
                f
            }
            else -> {
                // Also handles the "" produced for a null view name.
                super.getView(action)
            }
        }
        // Every returned fragment gets this action, including a reused mustache fragment. This
        // replaces any action it held before.
        f?.showViewAction = action
        return f
    }

    /**
     * templateName is ignored; each call returns a new object.
     */
    override fun getACMustacheObject(templateName: String): Any? {
        return CCMustacheObj(ccHost)
    }

    companion object {
        private const val TAG = "CCViewFactory"
    }
}
