/*
 * Base for actions the host activity can run. An action is built either from a JSON object or from
 * an "acaction" URL, whose authority names the type and whose query holds the parameters. Both
 * paths leave the raw data in jso. getSubclassAction maps type to a concrete action, feeds it that
 * jso through fromJSON, sends any analytics set on this object, and returns the new action, whose
 * execute does the work. The base execute only logs and returns false.
 */
package com.velvetro.acframework.data.action

import android.util.Log
import android.widget.Toast

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.json.JsonableBase

import java.net.URI

import org.json.JSONObject

open class ACAction : JsonableBase {

    var jso: JSONObject? = null
        protected set
    val host: ACHostActivity

    constructor(host: ACHostActivity) {
        this.host = host
    }

    constructor(host: ACHostActivity, type: String) {
        this.host = host
        this.type = type
    }

    var type: String? = null

    fun fromURLString(urlString: String?) {
        if (urlString != null) {
            var uri = URI(urlString)
            if ("acaction".equals(uri.getScheme())) {
                type = uri.getAuthority()
                var jso: JSONObject = JSONObject()
                jso.put("type", uri.getAuthority())
                val parms: List<String> = uri.getQuery()?.split("&") ?: listOf()
                for (onePair in parms) {
                    Log.d("ACAction", "Query Split " + onePair)
                    // A pair with no "=" has no second element, so indexing throws and the pair is
                    // skipped with a warning. "a=b=c" keeps only "b" as the value.
                    val pair: List<String> = onePair.split("=")

                    try {
                        Log.d("ACAction", "setting " + pair[0] + " to " + pair[1])
                        jso.put(pair[0], pair[1])
                    } catch (e: Exception) {
                        Log.w("ACAction", "could not parse " + onePair + " as a pair")
                    }
                }
                this.jso = jso
            }
        }
    }

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        try {
            // The whole object is kept so getSubclassAction can pass it on to the concrete action.
            this.jso = jso
            if (jso.has(PROP_FIREBASE_EVENT)) {
                val firebaseEvent: JSONObject = jso.getJSONObject(PROP_FIREBASE_EVENT)
                // If firebaseEvent is not a JSON object this throws. The exception is caught and
                // printed, and the previous firebaseEvent stays.
                this.firebaseEvent = ACFirebaseEvent(firebaseEvent)
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            // Any failure in the shallow conversion yields an empty JSON object.
            return toJSONShallow()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    open fun execute(): Boolean {
        Log.e(TAG, "Override execute() in the action: " + type)
        return false
    }

    /**
     * Return an instance of the subclass for this object.
     * There really should be a better way to do this.
     */
    open fun getSubclassAction(): ACAction {
        // An unknown or null type falls back to this object itself, which is then given its own
        // jso again.
        var  action: ACAction = this;
        if (this.type ==  ACShowViewAction.ACTION_TYPE_SHOW_VIEW) {
                 action = ACShowViewAction(host)
        } else if (this.type ==  ACSendEmailAction.ACTION_TYPE_SEND_EMAIL) {
            action = ACSendEmailAction(host)
        } else if (this.type ==  "shareApplication") {
            action = ACShareApplicationAction(host)
        } else if (this.type ==  ACDialAction.ACTION_TYPE_DIAL) {
            action = ACDialAction(host)
        } else if (this.type ==  ACShowMapAction.ACTION_TYPE_SHOW_MAP) {
            action = ACShowMapAction(host)
        } else if (this.type ==  ACAppLinkAction.ACTION_TYPE_APP_LINK) {
            action = ACAppLinkAction(host)
        } else if (this.type ==  ACOpenURLAction.ACTION_TYPE_OPEN_URL) {
            action = ACOpenURLAction(host)
        } else if (this.type ==  ACSendSMSAction.ACTION_TYPE_SEND_SMS) {
            action = ACSendSMSAction(host)
        } else if (this.type ==  "acShowAlert") {
            action = ACShowAlertAction(host)
        }

        var localJSO: JSONObject? = jso
        if (localJSO != null) {
            action.fromJSON(localJSO)
        }

        // Analytics come from this object's firebaseEvent and firebaseScreen, not from the new
        // action's. They are sent on every call, including each read of subclassAction.
        sendAFirebaseAnalytics()

        return action;
    }

    val subclassAction: ACAction
        /**
         * Every read builds and returns a new action.
         */
        @JvmName("subclassAction") get() = getSubclassAction()

    fun toast(text: String) {
        Toast.makeText(host, text, Toast.LENGTH_LONG).show();
    }


    /**
     * Firebase is a way to record actions that users take in the app.
     * Make sure that the actions are used at locations where the user acts.
     */
    var firebaseEvent: ACFirebaseEvent? = null

    var firebaseScreen: String? = null

    protected fun sendAFirebaseAnalytics() {
        if (firebaseEvent != null) {
            // A null event name is sent as an empty string.
            host.customFirebaseEvent(firebaseEvent!!.name ?: "", firebaseEvent!!.bundle)
        }
        if (firebaseScreen != null) {
            host.firebaseScreen(firebaseScreen ?: "")
        }
    }

    companion object {
        private const val TAG = "ACAction"
        const val PROP_FIREBASE_EVENT = "firebaseEvent"
    }

}
