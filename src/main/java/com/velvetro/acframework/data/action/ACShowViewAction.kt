/*
 * Shows a fragment in the host activity for a view description. fromJSON keeps the raw JSON and
 * reads only the shallow base fields. toJSON writes them back the same shallow way and returns an
 * empty object on error. execute gets the fragment from the host's view factory on first use and
 * links it back to this action. It then turns the mode into a navigation mode and passes the
 * fragment and a matching transaction config to host.showFragment.
 */
package com.velvetro.acframework.data.action

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACBaseFragment.NavMode
import com.velvetro.acframework.nav.ACTransactionConfig

import org.json.JSONObject

class ACShowViewAction(host: ACHostActivity): ACAction(host, ACTION_TYPE_SHOW_VIEW)
{
    var title: String? = null
    var view: String? = null
    var fragment: ACBaseFragment? = null
    var resource: String? = null
    var template: String? = null
    var mode: String? = null

    companion object {
        private const val TAG = "ACShowViewAction"
        val ACTION_TYPE_SHOW_VIEW = "showView"

        const val MODE_PUSH = "push"
        const val MODE_OVERLAY = "overlay"
        const val MODE_ROOT = "root"
        const val MODE_PRESENT = "present"
    }

    override fun fromJSON(jso: JSONObject)
    {
        try {
            // The raw JSON is stored before the shallow parse, so it is kept even if that parse
            // throws.
            this.jso = jso
            super.fromJSONShallow(jso)
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    override fun toJSON(): JSONObject {
        return try {
            super.toJSONShallow()
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
            JSONObject()
        }
    }

    override fun execute(): Boolean
    {
        // The fragment is fetched once and cached, so later executions reuse the same instance. A
        // missing factory or a null result logs the view name and returns false.
        if (fragment == null) {
            fragment = host.viewFactory?.getView(this)
            if (fragment == null) {
                Log.e(TAG, "could not get fragment for " + view)
                return false
            }
            fragment!!.showViewAction = this

        }

        // A null mode defaults to push and is saved on the field, so this log appears only on the
        // first run.
        if (mode == null)
        {
            Log.e(TAG, "mode was null, changing to push! $view : ${fragment?.tag}")
            mode = MODE_PUSH
        }

        when (mode)
        {
            MODE_PRESENT -> {
                host.showFragment(fragment, ACTransactionConfig(NavMode.PRESENT))
                return true
            }
            MODE_PUSH -> {
                host.showFragment(fragment, ACTransactionConfig(NavMode.PUSH))
                return true
            }
            MODE_ROOT -> {
                host.showFragment(fragment, ACTransactionConfig(NavMode.ROOT))
                return true
            }
        }
        // Other mode values, overlay among them, reach this log without showing the fragment, and
        // execute still returns true.
        Log.e(TAG, "Unimplemented view mode: $mode")

        return true
    }

}
