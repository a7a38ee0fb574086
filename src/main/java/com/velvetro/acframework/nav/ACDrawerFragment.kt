/*
 * Builds the side drawer: a logo, an app name and version line, and a list of navigation cells
 * whose clicks run that cell's action on the host activity. The host comes from the attaching
 * activity when it is an ACHostActivity. The nav given to setNav is read only in onCreateView, so
 * it must be set before the view is created. A left swipe of more than 80 units on the menu or the
 * list closes the drawer.
 */
package com.velvetro.acframework.nav

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACDrawerAdapter
import com.velvetro.acframework.data.ACNav

class ACDrawerFragment : Fragment() {

    internal var host: ACHostActivity? = null
    private var menu: ViewGroup? = null
    private var nav: ACNav? = null

    private var adapter: ACDrawerAdapter? = null

    /**
     * X positions of the last ACTION_DOWN on the list and on the menu, compared at ACTION_UP to
     * detect a left swipe.
     */
    private var listXdn: Float = 0.toFloat()
    private var xdn: Float = 0.toFloat()


    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.ac_frag_drawer, container, false)

        val logo_main = v.findViewById<View>(R.id.logo_main) as ImageView
        // With no nav or no logo, an empty name is still passed to buildFilePath.
        val logo = nav?.logo ?: ""


        host?.let {
            it.setDrawable(it.buildFilePath("config/img", logo), logo_main)
        }

        val version = v.findViewById<View>(R.id.version) as TextView
        var app_version: String? = "0.0"

        var actions: List<ACActionElement>? = null
        try {
            // Falls back to 0.0 when the host or package manager is missing, the version name is
            // null, or the lookup throws.
            val packageInfo = if (host != null && host?.packageManager != null) host?.packageManager?.getPackageInfo(host?.packageName, 0) else null
            app_version = packageInfo?.versionName ?: "0.0"

        } catch (e: Exception) {

        }

        version.text = "${host?.getString(R.string.app_name)}\nVersion $app_version"

        adapter = ACDrawerAdapter(inflater)
        // Takes the cells from the nav; with no nav the list is set to actions, which is null at
        // this point.
        adapter?.list = nav?.cells ?: actions

        menu = v.findViewById<View>(R.id.menu) as ViewGroup
        menu?.setOnTouchListener(object : android.view.View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val x = event.getAxisValue(MotionEvent.AXIS_X)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    xdn = x
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // A release more than 80 units left of the press counts as a swipe: down at
                    // 300 and up at 200 gives -100, which closes the drawer. Returning true
                    // consumes every event on the menu.
                    if ((x - xdn) < -80) {
                        host?.hideDrawer()
                    }
                }
                return true
            }
        })


        val drawer_list = v.findViewById<View>(R.id.menu_list) as ListView
        drawer_list?.adapter = adapter

        drawer_list?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                val ace: ACActionElement? = adapter?.getACActionElement(position)
                val currentHost = host
                if (currentHost != null && ace != null) {
                    val action_type: String? = ace.action?.type
                    Log.e(TAG, "" + action_type)

                    // Share and email actions run without moving the highlight, so the selected
                    // row stays where it was. Every other action highlights its row before it
                    // executes. The drawer is hidden after every click, even when the host or
                    // element is null.
                    if (!"shareApplication".equals(action_type, true) && !"sendEmail".equals(action_type, true)) {
                        currentHost.highlightNavigationPos(position)
                    }

                    ace.getAction(currentHost).execute()
                }

                hideDrawer()
            }

        }
        drawer_list?.setOnTouchListener(object : android.view.View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val x = event.getAxisValue(MotionEvent.AXIS_X)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    listXdn = x
                } else if (event.action == MotionEvent.ACTION_UP) {
                    if ((x - listXdn) < -80) {
                        host?.hideDrawer()
                    }
                }
                // Returning false lets the ListView still handle the touch, so item clicks and
                // scrolling keep working while the swipe is watched.
                return false
            }
        })
        return v
    }

    /**
     * Both onAttach overloads keep the host only when the activity is an ACHostActivity. Otherwise
     * host stays null and every forwarding call does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity is ACHostActivity) {
            this.host = activity
        }
        Log.d(TAG, "onAttach()::")
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        val activity = getActivity()
        if (activity is ACHostActivity) {
            this.host = activity
        }
        Log.d(TAG, "onAttach()::")
    }

    fun toggleDrawer() {
        host?.toggleDrawer()
    }

    fun hideDrawer() {
        host?.hideDrawer()
    }

    fun showDrawer() {
        host?.showDrawer()
    }

    fun setNav(nav: ACNav) {
        this.nav = nav
    }

    /**
     * Sets the adapter's selected row. Before onCreateView the adapter is null, so the call has no
     * effect.
     */
    fun highlight(pos: Int) {
        adapter?.selected = pos
    }

    companion object {
        private var TAG = "ACDrawerFragment"
    }

}// Required empty public constructor
