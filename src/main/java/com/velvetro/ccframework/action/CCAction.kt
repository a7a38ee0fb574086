/*
 * Turns a generic action into its concrete subclass by its type string. Each known type gets a new
 * instance bound to the same host, the JSON this action was read from is replayed onto it, and an
 * analytics event is sent before it is returned. Unknown types send the event and fall back to
 * ACAction's own resolution.
 */
package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACAction
import com.velvetro.ccframework.CCHostActivity

open class CCAction : ACAction  {
    constructor(host: CCHostActivity) : super(host)
    constructor(host: CCHostActivity, type: String) : super(host) {
        this.type = type
    }

    override fun getSubclassAction(): ACAction {
        // A missing type is treated as "nothing", so a null type yields a CCNothingAction and does
        // not reach the superclass.
        if (this.type == null) {
            this.type = CCNothingAction.ACTION_TYPE_NOTHING
        }
        this.type?.let {theUnwrappedType ->
            var action: ACAction? = null
            when (theUnwrappedType) {
                CCSubscribetToTopic.ACTION_TYPE_SUBSCRIBE_TO_TOPIC -> action = CCSubscribetToTopic(host as CCHostActivity)
                CCCall911Action.ACTION_TYPE_CALL_911 -> action = CCCall911Action(host as CCHostActivity)
                CCCallDentistAction.ACTION_TYPE_CALL_DENTIST -> action = CCCallDentistAction(host as CCHostActivity)
                CCCallDoctorAction.ACTION_TYPE_CALL_DOCTOR -> action = CCCallDoctorAction(host as CCHostActivity)
                CCCallPoisonControlAction.ACTION_TYPE_CALL_POISON_CONTROL -> action = CCCallPoisonControlAction(host as CCHostActivity)
                CCNothingAction.ACTION_TYPE_NOTHING -> action = CCNothingAction(host as CCHostActivity)
                CCShowAlertAction.ACTION_TYPE_SHOW_ALERT -> action = CCShowAlertAction(host as CCHostActivity)
                CCShowSelectedContactAction.ACTION_TYPE_SHOW_SELECTED_CONTACT -> action = CCShowSelectedContactAction(host as CCHostActivity)
                CCShareAction.ACTION_TYPE_SHARE -> action = CCShareAction(host as CCHostActivity)
                CCShowFirstAidAction.ACTION_TYPE_SHOW_FIRST_AID -> action = CCShowFirstAidAction(host as CCHostActivity)
                CCShowCareAdviceAction.ACTION_TYPE_SHOW_CARE_ADVICE -> action = CCShowCareAdviceAction(host as CCHostActivity)
                CCShowMapAction.ACTION_TYPE_CC_SHOW_MAP -> action = CCShowMapAction(host as CCHostActivity)
            }
            // fromJSON runs only when jso is set; otherwise the subclass keeps what its
            // constructor sets. One analytics call is made per resolution, either here or at the
            // fallback below.
            action?.let { subclassAction ->
                this.jso?.let { json ->
                    subclassAction.fromJSON(json)
                }
                sendAFirebaseAnalytics()
                return subclassAction
            }
        }
        sendAFirebaseAnalytics()
        return super.getSubclassAction()
    }
    companion object {
        private const val TAG = "CCAction"
    }
}
