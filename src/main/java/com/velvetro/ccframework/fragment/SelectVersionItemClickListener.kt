package com.velvetro.ccframework.fragment

import android.view.View
import android.widget.AdapterView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.cc.CCVersionPickerAdapter
import com.velvetro.ccframework.ccapi.model.data.VersionRow

/**
 * A tap on a version row stores that version's status as the one to load, checks the row, and asks
 * for the update, which downloads that version.
 */
internal class SelectVersionItemClickListener(private val host: CCHostActivity, private val frag: CCFragSelectVersion,
                                              private val listView: ExpandableHeightListView) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = listView.adapter as? CCVersionPickerAdapter ?: return
        val versionRow = adapter.getRowDataObject(position) as? VersionRow ?: return
        frag.saveSelection(versionRow.version.status)
        for (row in adapter.rows) {
            (row.getObject() as? VersionRow)?.isSelected = row.getObject() === versionRow
        }
        adapter.notifyDataSetChanged()
        // The update loads the chosen version now, and offers the restart once it is downloaded.
        host.apiOrchestrator?.requestUpdate()
    }
}
