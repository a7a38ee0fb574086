/*
 * Turns a tap on a big tile of the tile menu into running the action of the element at that
 * position.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.view.View
import android.widget.AdapterView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.ccframework.CCHostActivity

/**
 * A tap on a big tile runs that tile's action.
 */
internal class TopMenuItemClickListener(private val host: CCHostActivity, private val frag: CCFragTileMenu,
                                        gridMain: ExpandableHeightGridView, gridSocial: ExpandableHeightGridView) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The tap does nothing while the fragment has no top menu adapter or gets no element for
        // the position.
        frag.topMenuAdapter?.getElement(position)?.makeCCAction(host)?.getSubclassAction()?.execute()
    }
}
