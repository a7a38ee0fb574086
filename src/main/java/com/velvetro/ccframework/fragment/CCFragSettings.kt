/*
 * Builds a three-row settings list and sends each tap to a pushed fragment chosen by that row's
 * id. Each row is made from a string resource id, which gives its label and is passed to
 * CCRowData. The click handler reads getItemId and compares it with those same ids, so a row's
 * label and its destination stay tied to one resource. The screen view is logged on each start,
 * under the title settled in onCreateView.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACNotificationSettingsFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.fragment.mustache.CCFragDisclaimer

/**
 * Settings (view "CCSettings"): opens the full disclaimer, the content version picker and the
 * notification settings.
 */
class CCFragSettings : CCBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_settings, container, false)
        // Without a CCHostActivity the bare layout is returned, with no title, no rows and no
        // click handling.
        val host = ccHost ?: return rootView
        // A title set before the view is created is kept; only a blank one falls back to the
        // settings string.
        if (title.isBlank()) title = host.getString(R.string.title_settings)

        val adapter = object : CCSectionBaseAdapter(host) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
                val row = super.getView(position, convertView, parent)
                // The section adapter builds or reuses the row view; only its text field is filled
                // here, from the row data at that position.
                row?.findViewById<TextView>(R.id.text)?.text = rows[position].text
                return row
            }
        }
        adapter.setRowValues(listOf(R.string.title_disclaimer, R.string.title_versions, R.string.title_notification_settings)
                .map { CCRowData(host.getString(it), it) })
        val list = rootView.findViewById<ListView>(R.id.list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val frag: ACBaseFragment = when (adapter.getItemId(position).toInt()) {
                R.string.title_disclaimer -> CCFragDisclaimer().also {
                    // The disclaimer fragment gets its content from a show-view action that names
                    // the "disclaimer" template and carries its title.
                    val action = ACShowViewAction(host)
                    action.template = "disclaimer"
                    action.title = host.getString(R.string.title_disclaimer)
                    it.showViewAction = action
                }
                R.string.title_versions -> CCFragSelectVersion()
                else -> ACNotificationSettingsFragment().also { it.title = host.getString(R.string.title_notification_settings) }
            }
            // Every destination is shown with the same PUSH transaction config.
            host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment starts, so a return to this screen logs the view
        // again.
        firebaseScreenView(title)
    }
}
