/*
 * Shows contact search results in a RecyclerView fed by a CFContactViewModel that is shared with
 * the host activity. Observers on the model's list, download count and searching state push each
 * change into CFContactAdapter, and they toggle the progress bar. Scrolling until the last row is
 * fully visible asks the model for the next page. Tapping a row asks the model for that contact,
 * logs an analytics event and pushes the "CFContact" view. A screen view is logged each time the
 * fragment starts.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.viewModel.CFContactViewModel

class CFContactResultsFragment: CCBaseFragment() {


    companion object {
        const val VIEW_NAME = "CFContactResults"
        const val TAG = "CFContactResultsFrag"
        const val KEY_SHOW_SUBTITLE = "ShowSubtitle"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val layoutManager = LinearLayoutManager(ccHost)
        val view = inflater.inflate(R.layout.cf_frag_contact_search_results, container, false)
        view.findViewById<RecyclerView>(R.id.rv)?.let { rv ->
            rv.layoutManager = layoutManager
            rv.itemAnimator = DefaultItemAnimator()
            // All list setup depends on the host activity, so if ccHost is null the RecyclerView
            // gets no adapter, observers or listeners.
            ccHost?.let { activity ->
                title = activity.getString(R.string.providers)
                val adapter = CFContactAdapter(activity)
                // Bundle.getBoolean returns false for a missing key, so the adapter's own default
                // is kept only when the fragment has no arguments bundle at all.
                adapter.showSubtitle = this.arguments?.getBoolean(KEY_SHOW_SUBTITLE)?:adapter.showSubtitle
                rv.adapter = adapter
                // Scoping the model to the activity lets it outlive this fragment's view and be
                // shared with other fragments of the same host.
                val model = ViewModelProvider(activity).get(CFContactViewModel::class.java)
                // Observing with viewLifecycleOwner drops these observers when the view is
                // destroyed, so a recreated view does not stack duplicates.
                model.list.observe(viewLifecycleOwner, Observer {
                    rv.post { adapter.updateList(it) }
                })

                model.downloadCount.observe(viewLifecycleOwner, Observer {
                    rv.post {
                        // The count observer reads all three values at once. An unset searching
                        // value is treated as true, and unset counts are treated as 0.
                        adapter.updateCount(model.downloadCount.value?:0, model.count.value?:0, model.searching.value?:true) }
                })

                rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                        // For example, with 20 items the check passes once row 19 is fully
                        // visible. With an empty list, both sides are -1, so it also passes. It
                        // runs on every scroll callback while this holds, so getNextPage can be
                        // called repeatedly.
                        val isLastItemVisible = lastVisibleItemPosition >= (layoutManager.itemCount - 1)
                        if (isLastItemVisible) {
                            model.getNextPage()
                        }
                    }
                })
                val bar = view.findViewById<ProgressBar>(R.id.progress_bar)
                model.searching.observe(viewLifecycleOwner, Observer {
                    // The current value is read from the model rather than from the observer
                    // argument, and only an explicit true shows the bar.
                    if (model.searching.value == true) {
                        bar?.visibility = View.VISIBLE
                    } else {
                        bar?.visibility = View.GONE
                    }
                    rv.post {
                        adapter.updateSearching(it)
                        // A null zip is passed to the adapter as an empty string.
                        adapter.updateZip(model.zip.value?:"") } })

                rv.addOnItemTouchListener(
                        object : CFRecyclerItemClickListener(
                        activity,
                        object: CFRecyclerItemClickListener.OnItemClickListener {
                            override fun onItemClick(v: View, position: Int) {
                                val item: CFContact = adapter.getObject(position)
                                // The model is asked for the tapped contact by id before the
                                // analytics event and the view push.
                                model.getIndividual(item.id)
                                var params = Bundle()
                                params.putString(activity.resources.getString(R.string.analytics_event_parameter_category), activity.getString(R.string.analytics_event_select_prov))
                                params.putString(activity.resources.getString(R.string.analytics_event_parameter_title), item.title)
                                activity.customFirebaseEvent(activity.resources.getString(R.string.analytics_event_contact_viewed), params)
                                ACShowViewAction(activity).also {
                                    it.view = "CFContact"
                                    it.mode = "push"
                                    it.execute()
                                }
                            }
                        }) {})
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning to the screen logs the providers screen view
        // again.
        ccHost?.firebaseScreen(ccHost?.getString(R.string.analytics_screen_providers))
    }


}
