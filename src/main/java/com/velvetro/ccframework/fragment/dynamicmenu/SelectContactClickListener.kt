package com.velvetro.ccframework.fragment.dynamicmenu

import android.view.View
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

/**
 * No contact chosen yet: the selector button runs the selector element's action, which opens the
 * list of contacts to choose from.
 */
internal class SelectContactClickListener(private val contactSelector: CCAPIElement, private val host: CCHostActivity,
                                          frag: CCFragTileMenu, gridMain: ExpandableHeightGridView,
                                          gridSocial: ExpandableHeightGridView) : View.OnClickListener {

    override fun onClick(v: View?) {
        contactSelector.makeCCAction(host).getSubclassAction().execute()
    }
}
