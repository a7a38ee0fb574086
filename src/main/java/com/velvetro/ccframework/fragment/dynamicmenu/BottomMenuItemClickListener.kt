/*
 * Looks up the element at the tapped position in the fragment's bottom menu adapter, turns it into
 * a CC action for the host and runs its subclass action.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.view.View
import android.widget.AdapterView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.ccframework.CCHostActivity

/**
 * A tap on a small (social media) tile runs that tile's action.
 */
internal class BottomMenuItemClickListener(private val host: CCHostActivity, private val frag: CCFragTileMenu,
                                           gridMain: ExpandableHeightGridView, gridSocial: ExpandableHeightGridView) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any null along the chain, such as no adapter or no element at that position, ends the
        // tap without running an action.
        frag.bottomMenuAdapter?.getElement(position)?.makeCCAction(host)?.getSubclassAction()?.execute()
    }
}
