/*
 * Shows one dynamic menu as a vertically expanded list, using a CCAPIMenu that the caller hands
 * over through setMenu before the view is built. onCreateView takes the title from that menu and
 * attaches a CCListMenuAdapter when both the host and the menu exist. Tapping a row turns the
 * element into a host action and executes it. The header button pops the host back to its root,
 * and onStart records a screen view under the menu title.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragSymptomsInstructions : CCBaseFragment() {
    internal var adapter: CCListMenuAdapter? = null
    private var iconBtnMainMenu: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    /**
     * Assigned only through setMenu and read in onCreateView and onStart, so it must be set before
     * the view is created; while it is null the title is empty, the list gets no adapter and no
     * screen view is logged.
     */
    private var menu: CCAPIMenu? = null
    private var listView: ExpandableHeightListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        title = menu?.title ?: ""

        val rootView = inflater.inflate(R.layout.ac_frag_section_menu, container, false)
        iconBtnMainMenu = rootView.findViewById(R.id.btn_main_menu_icon)
        btnMainMenu = rootView.findViewById(R.id.btn_main_menu)
        listView = rootView.findViewById(R.id.list)
        val host = ccHost
        // Local copies let both values smart-cast to non-null inside the block and in the click
        // lambda that captures them.
        val menu = menu
        if (host != null && menu != null) {
            adapter = CCListMenuAdapter(menu, host)
            listView?.apply {
                adapter = this@CCFragSymptomsInstructions.adapter
                // Expanded mode sizes the list to all its rows instead of scrolling them inside
                // itself.
                isExpanded = true
                setOnItemClickListener { _, _, position, _ ->
                    val menuElement = this@CCFragSymptomsInstructions.adapter?.getItem(position)
                    if (menuElement is CCAPIElement) {
                        val ccAction = menuElement.makeCCAction(host)
                        ccAction.getSubclassAction().execute()
                        val action = ccAction.getSubclassAction()
                        // The action runs whatever its type, but the analytics event needs a
                        // resource and a title, so only ACShowViewAction is logged.
                        if (action is ACShowViewAction) {
                            firebaseEvent("view_symptoms_instructions", "id" to action.resource, "title" to action.title)
                        }
                    }
                }
            }
        }

        iconBtnMainMenu?.apply {
            setTypeface(ccHost?.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        iconBtnMainMenu?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

        // Returns straight to the root screen rather than one step back.
        btnMainMenu?.setOnClickListener {
            ccHost?.popToRoot()
        }

        return rootView
    }

    fun setMenu(menu: CCAPIMenu){
        this.menu = menu
    }

    override fun onStart() {
        super.onStart()
        menu?.let { firebaseScreenView(it.title) }
    }
}
