/*
 * Adds a favourite icon to the rows built by the list menu adapter. It shows the icon only on rows
 * whose action opens the "CCSelectableContact" view. The parent builds the row first, and only the
 * image text view is changed. The icon shows whether that contact's resource and template are
 * stored as selected in the host's preferences.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact

/**
 * A custom adapter for selectable contact menu views
 */
class CCSelectableContactMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) : CCListMenuAdapter(menu, ccHost) {

    private val prefsHelper: CCPrefsHelper?


    init {
        // May be null, and then every contact row shows the unselected icon.
        prefsHelper = ccHost.ccPrefsHelper
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val mView = super.getView(position, view, parent)

        val item = getItem(position)
        // Header and footer rows are not CCAPIElement, so they are returned as the parent built
        // them.
        if (item is CCAPIElement) {
            val tvIcon = mView.findViewById<TextView>(R.id.image)
            val action = item.makeCCAction(ccHost).getSubclassAction()
            if (action is ACShowViewAction && action.view == "CCSelectableContact") {
                val resource = action.resource
                val template = action.template

                var iconTxt: String

                // The lookup key is the action's resource and template, with the third field left
                // null.
                if (prefsHelper?.isSelectedContact(SelectedContact(resource, template, null)) == true) {
                    iconTxt = ccHost.getString(R.string.icon_favorite_selected);
                } else {
                    iconTxt = ccHost.getString(R.string.icon_favorite_unselected);
                }

                tvIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_IONICONS, iconTxt)
                tvIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("ionicons")
                tvIcon.setTextColor(ccHost.resources.getColor(R.color.primary))
                tvIcon.visibility = View.VISIBLE
            }
        }

        return mView
    }

}
