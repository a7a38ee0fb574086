/*
 * Shows facility search results as a paged, scrollable list that is fed from a view model shared
 * at activity scope. When the view is built, adapter options are read from the fragment arguments,
 * and the view model's list, download count and searching state are observed. Each change is
 * forwarded to the adapter on the list's message queue. Scrolling to the bottom asks the model for
 * the next page. Tapping a row requests that facility's details, logs an analytics event and
 * pushes the "CFFacility" view.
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
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactBaseAdapter
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

open class CFFacilityResultsFragment : CCBaseFragment() {

    companion object {
        private const val TAG = "CFFacilityResultsFrag"
        const val VIEW_NAME = "CFFacilityResults"
        /**
         * Argument key for a Boolean that sets whether the adapter shows addresses; the subtitle
         * option uses the inline key "ShowSubtitle".
         */
        const val KEY_SHOW_ADDRESS = "ShowAddress"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val layoutManager = LinearLayoutManager(ccHost)
        val view = inflater.inflate(R.layout.cf_frag_contact_search_results, container, false)
        val recyclerView: RecyclerView? = view.findViewById(R.id.rv)
        recyclerView?.let { rv ->
            rv.layoutManager = layoutManager
            rv.itemAnimator = DefaultItemAnimator()

            // All list setup depends on the host; without one, the inflated view is returned with
            // no adapter or observers.
            ccHost?.let { ccActivity ->
                title = ccActivity.getString(R.string.find_a_location)

                val adapter = CFFacilityAdapter(ccActivity)
                // Bundle.getBoolean returns false for a missing key, so the adapter default
                // survives only when the arguments themselves are null.
                adapter.showAddress = arguments?.getBoolean(KEY_SHOW_ADDRESS) ?: adapter.showAddress
                adapter.showSubtitle = arguments?.getBoolean("ShowSubtitle") ?: adapter.showSubtitle
                rv.adapter = adapter

                // Scoping to the activity shares this model with other fragments of the same
                // activity and keeps its data when this fragment's view is recreated.
                val model = ViewModelProvider(ccActivity).get(CFFacilityViewModel::class.java)
                // Observing with viewLifecycleOwner drops these observers when the view is
                // destroyed.
                model.list.observe(viewLifecycleOwner, Observer {
                    rv.post {
                        adapter.updateList(it)
                    }
                })
                model.downloadCount.observe(viewLifecycleOwner, Observer {
                    rv.post {
                        // Here an unset searching value counts as still searching, while the
                        // searching observer below passes false for the same case.
                        adapter.updateCount(
                                model.downloadCount.value ?: 0,
                                model.count.value ?: 0,
                                model.searching.value ?: true
                        )
                    }
                })
                rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // With 20 rows, the last fully visible position 19 meets 19 >= 19, so a
                        // page is requested. This repeats on every scroll event while the bottom
                        // is shown. An empty list reports -1, which meets -1 >= -1.
                        if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                            // Bottom of list!
                            model.getNextPage()
                        }
                    }
                })
                val progressBar: ProgressBar? = view.findViewById(R.id.progress_bar)
                model.searching.observe(viewLifecycleOwner, Observer {
                    // Only an explicit true shows the progress bar; null hides it.
                    if (model.searching.value == true) {
                        progressBar?.visibility = View.VISIBLE
                    } else {
                        progressBar?.visibility = View.GONE
                    }
                    // The zip is refreshed together with the searching state so that distance text
                    // and counts match the finished search.
                    rv.post {
                        adapter.updateSearching(it)
                        adapter.updateZip(model.zip.value ?: "")
                        adapter.updateCount(
                                model.downloadCount.value ?: 0,
                                model.count.value ?: 0,
                                model.searching.value ?: false
                        )
                    }
                })
                rv.addOnItemTouchListener(
                        object : CFRecyclerItemClickListener(
                                ccActivity,
                                object : CFRecyclerItemClickListener.OnItemClickListener {
                                    override fun onItemClick(v: View, position: Int) {
                                        val facility = adapter.getObject(position)

                                        model.getIndividual(
                                                facility.id, if (facility.distance != null) CFContactBaseAdapter.buildDistanceText(facility, ccActivity, model.zip.value ?: "") else null
                                        )
                                        val bundle = Bundle()
                                        bundle.putString(ccActivity.resources.getString(R.string.analytics_event_parameter_category), ccActivity.getString(R.string.analytics_event_select_loc))
                                        bundle.putString(ccActivity.resources.getString(R.string.analytics_event_parameter_title), facility.title)
                                        ccActivity.customFirebaseEvent(ccActivity.resources.getString(R.string.analytics_event_contact_viewed), bundle)

                                        // The push runs after getIndividual has been called on the
                                        // shared model.
                                        val showViewAction = ACShowViewAction(ccActivity)
                                        showViewAction.view = "CFFacility"
                                        showViewAction.mode = "push"
                                        showViewAction.execute()
                                    }
                                }
                        ) {}
                )
            }
        }
        return view
    }
}
