/*
 * Shows a list of notification settings, filled by an adapter that is built from the inflater and
 * the host activity.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotificationSettingsAdapter

class ACNotificationSettingsFragment : ACBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, parent, savedInstanceState)
        val v = inflater.inflate(R.layout.ac_frag_notification_settings, parent, false)
        val list = v.findViewById<ListView>(R.id.list)
        val host = acHost
        // Without a host the list gets no adapter and stays empty.
        if (host != null) {
            val adapter = ACNotificationSettingsAdapter(inflater, host)
            list.setAdapter(adapter)

        }
        return v
    }
}
