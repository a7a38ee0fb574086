package com.velvetro.ccframework.fragment.dynamicmenu

import android.view.View
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCShowSelectedContactAction
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.util.SelectedContact

/**
 * A contact is chosen: the selector button opens that contact's selectable card, with the stored
 * label (the card's favourite dialogs name it).
 */
internal class SelectedContactClickListener(private val selected: SelectedContact, title: String?,
                                            contactSelector: CCAPIElement, private val host: CCHostActivity,
                                            frag: CCFragTileMenu, gridMain: ExpandableHeightGridView,
                                            gridSocial: ExpandableHeightGridView) : View.OnClickListener {

    override fun onClick(v: View?) {
        CCShowSelectedContactAction.show(host, selected)
    }
}
