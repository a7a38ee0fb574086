/*
 * Lists the API versions supplied by the host's content provider and passes clicks to
 * SelectVersionItemClickListener, which receives this fragment and the list. saveSelection writes
 * the chosen value under key "CCAPIVer" in the "HostActivity" shared preferences. Both the list
 * setup and the save do nothing without a host.
 */
package com.velvetro.ccframework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCVersionPickerAdapter
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragSelectVersion : CCBaseFragment() {

    private var adapter: CCVersionPickerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)

        val rootView = inflater.inflate(R.layout.ac_frag_select_version, container, false)
        val versionList = rootView.findViewById<ExpandableHeightListView>(R.id.list)

        val host = ccHost

        if (host != null) {
            this.title = host.getString(R.string.title_versions)

            adapter = CCVersionPickerAdapter(host)

            val rowList = host.apiContentProvider?.getApiVersionRows()

            // When the provider or its rows are null, the adapter is still attached but has no
            // rows.
            if (rowList != null) {
                adapter!!.setRowValues(rowList)
            }

            versionList.adapter = adapter
            versionList.isExpanded = true

            versionList.onItemClickListener = SelectVersionItemClickListener(host, this, versionList)
        }

        return rootView
    }

    /**
     * Internal, so code in the same module can call it with the picked version. apply() writes in
     * the background, and a later call overwrites the earlier value.
     */
    internal fun saveSelection(selection: String) {

        val host = ccHost
        if (host != null) {
            // The file name "HostActivity" and key "CCAPIVer" must match wherever the chosen
            // version is read back.
            val preferences = host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            if (preferences != null) {
                val editor = preferences.edit()
                if (editor != null) {
                    editor.putString("CCAPIVer", selection)
                    editor.apply()
                }
            }
        }
    }
}
