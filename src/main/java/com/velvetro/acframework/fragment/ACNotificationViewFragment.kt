/*
 * Shows the notification feed as a list and runs the linked action when an item is tapped.
 * onCreateView builds the adapter from the host, titles the screen and installs a click handler.
 * onResume marks all notifications as viewed each time the screen comes back.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.ACNotificationAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction

open class ACNotificationViewFragment : ACBaseFragment() {
    companion object {
        const val SCREEN_VIEW_NAME = "ACNotificationView"
        private const val TAG = "ACNotificationViewFrag"
    }

    /**
     * Assigned only in onCreateView when a host exists; the click handler that reads it is
     * installed in the same block, after the assignment.
     */
    lateinit var adapter: ACNotificationAdapter

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, parent, savedInstanceState)
        Log.e(TAG, "Create Notification View")
        val v = inflater.inflate(R.layout.ac_frag_notification, parent, false)
        val list = v.findViewById<ListView>(R.id.list)
        acHost?.let {
            adapter = ACNotificationAdapter(inflater, it)
            list.setAdapter(adapter)
            it.setTitle( "Notifications" )
            list.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val notification: ACNotification = adapter.getNotificaiton(position)

                    // A URL takes priority, so when both url and action are set only the URL is
                    // opened. Otherwise the action string is parsed into an ACAction and its
                    // subclass action is run.
                    if( notification.url != null ) {
                        val d = ACOpenURLAction(it)
                        d.url = notification.url
                        d.execute()
                        // if there is a URL, process this action first.
                    } else if( notification.action != null ) {
                        val a = ACAction( it )
                        a.fromURLString( notification.action )
                        a.subclassAction.execute()
                    }


                    // Logged for every tapped item, whether or not it had a URL or an action.
                    it.firebaseEvent("select_from_notification_feed",
                        "title" to notification.title,
                        "message" to notification.message)

                }

            }
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        // Clear HighwaterMark for the Notification list.
        acHost?.notificationList?.setAllViewed()
    }

}
