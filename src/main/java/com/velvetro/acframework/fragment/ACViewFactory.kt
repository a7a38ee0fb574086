/*
 * Maps a view name, or a show-view action, to the fragment that displays it. It keeps one
 * notification feed fragment and one mustache fragment per template for reuse. The string overload
 * wraps the name in a new action and goes through the action overload. Names it does not know give
 * null.
 */
package com.velvetro.acframework.fragment

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction

open class ACViewFactory(val host: ACHostActivity) {

    /**
     * Created on the first request and returned for every later notification view request.
     */
    protected var notificationFeed: ACNotificationViewFragment? = null

    /**
     * Mustache fragments keyed by template name; an entry, once made, is returned for each later
     * action with that template.
     */
    protected val mslist = mutableMapOf<String, ACMustacheFragment>()

    /**
     * The default supplies no object; subclasses override it to provide one per template.
     */
    open fun getACMustacheObject(templateName: String): Any? {
        return null
    }

    open fun getView(viewName: String): ACBaseFragment? {
        val action: ACShowViewAction = ACShowViewAction(host)
        action.view = viewName
        return getView(action)
    }

    open fun getView(action: ACShowViewAction): ACBaseFragment? {
        var fragment: ACBaseFragment? = null
        val viewName = action.view

        when (viewName) {
            "ACNotificationView" -> {
                val nf = notificationFeed
                if (nf == null) {
                    notificationFeed = ACNotificationViewFragment()
                }
                Log.e(TAG, "Getting ACNotificationViewFragment")
                fragment = notificationFeed
            }
            "ACMustache" -> {
                val template = action.template
                // An action without a template yields null.
                if (template != null) {
                    if (mslist.containsKey(template)) {
                        fragment = mslist[template]
                    }
                    else {
                        val msf = ACMustacheFragment()
                        mslist[template] = msf
                        fragment = msf
                    }
                }
                // Mustache fragments are cached per template and returned without the action
                return fragment
            }
        }
        // Only the notification view reaches here, and its cached instance gets the latest action
        // on each request.
        fragment?.showViewAction = action
        return fragment
    }

    companion object {
        private const val TAG = "ACViewFactory"
    }
}
