/*
 * Shows a scrolling list of express-care facilities from the shared CFFacilityViewModel, sorted
 * with the device location when one is available. onCreateView inflates the layout, attaches a
 * CFFacilityAdapter and asks the host for a location, which fills lat and lon and triggers
 * requery. LiveData observers push list, count and searching changes into the adapter. Scrolling
 * to the bottom requests the next page. Tapping a row loads that facility, logs an analytics event
 * and pushes the CFFacility view.
 */
package com.melvomex.android.Childrenspgh.view

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import com.melvomex.android.Childrenspgh.R

class ExpressCareFragment : CFFacilityResultsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutManager = LinearLayoutManager(ccHost as Context)
        val v = inflater.inflate(R.layout.express_care_frag, container, false)
        val saveMySpotImage = v.findViewById<TextView>(R.id.save_my_spot_image)
        val saveMySpot = v.findViewById<LinearLayout>(R.id.save_my_spot)
        // When rv is null no adapter, observer or listener is set up, but the inflated view is
        // still returned.
        val rv = v.findViewById(R.id.rv) as RecyclerView?
        if (rv != null) {
            rv.layoutManager = layoutManager
            rv.itemAnimator = DefaultItemAnimator()
            val ccActivity = ccHost
            // Title, the save-my-spot button and all list wiring need the host activity, so none
            // of them run without it.
            if (ccActivity != null) {
                title = ccActivity.getString(R.string.express_care_title)
                // Without a typeface manager the call yields null and the text keeps its default
                // font.
                saveMySpotImage.typeface = ccActivity.typefaceManager?.getTypefaceSafe("fontawesome")
                saveMySpot.setOnClickListener {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.clinic.example/our-services/express-care"))
                    startActivity(i)
                }
                val adapter = CFFacilityAdapter(ccActivity, false)
                adapter.addWaitTimeToDistance = true
                adapter.showAddress = false
                rv.adapter = adapter
                // Scoping the ViewModel to the activity gives this fragment the same instance as
                // the activity's other users.
                val fvm = ViewModelProvider(ccActivity).get(CFFacilityViewModel::class.java)
                ccActivity.tryGetLocation(object : CCHostActivity.OnLocationDataRetrieved {
                    override fun dataRetrieved(loc: Location?) {
                        // When loc is null, these become "", so no location is sent, and requery
                        // still runs.
                        fvm.lat.value = loc?.latitude?.toString() ?: ""
                        fvm.lon.value = loc?.longitude?.toString() ?: ""
                        fvm.requery()
                        // Logged at error level, so it shows under the default log filters.
                        Log.e(TAG, "Distance calc from ${fvm.lat.value} ${fvm.lon.value}")
                    }
                })
                fvm.list.observe(viewLifecycleOwner, Observer { list ->
                    rv.post {
                        adapter.updateList(list)
                    }
                })
                fvm.downloadCount.observe(viewLifecycleOwner, Observer {
                    rv.post {
                        // Before any value arrives, counts default to 0 and searching defaults to
                        // true.
                        adapter.updateCount(fvm.downloadCount.value ?: 0, fvm.count.value ?: 0, fvm.searching.value
                                ?: true)
                    }
                })
                // Load the next page once the last item is fully visible
                rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // With 20 items, fully seeing index 19 gives 19 >= 19, so a page is
                        // requested. With no items, the result is -1 >= -1, which also requests a
                        // page. This runs on every scroll event while the bottom stays visible, so
                        // getNextPage may be called repeatedly.
                        if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                            fvm.getNextPage()
                        }
                    }
                })
                val pBar = v.findViewById(R.id.progress_bar) as ProgressBar?
                fvm.searching.observe(viewLifecycleOwner, Observer { searching ->
                    if (fvm.searching.value == true) {
                        pBar?.visibility = View.VISIBLE
                    } else {
                        pBar?.visibility = View.GONE
                    }
                    rv.post {
                        adapter.updateSearching(searching)
                        // The adapter gets an empty zip when none is set.
                        adapter.updateZip(fvm.zip.value ?: "")
                    }
                })
                rv.addOnItemTouchListener(object : CFRecyclerItemClickListener(ccActivity, object : CFRecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The position is an adapter index, so the row is read from the adapter's
                        // current list.
                        val facility = adapter.getObject(position)
                        // The chosen facility is requested on the shared ViewModel before the
                        // detail view is pushed, so that view can read it from there.
                        fvm.getIndividual(facility.id)
                        val bundle = Bundle()
                        bundle.putString(ccActivity.resources.getString(R.string.analytics_event_parameter_category),
                                ccActivity.getString(R.string.analytics_event_select_prov))
                        bundle.putString(ccActivity.resources.getString(R.string.analytics_event_parameter_title), facility.title)
                        // The event records the facility title under the select-provider category.
                        ccActivity.customFirebaseEvent(ccActivity.resources.getString(R.string.analytics_event_contact_viewed), bundle)

                        val showCFFacility = ACShowViewAction(ccActivity)
                        showCFFacility.view = "CFFacility"
                        showCFFacility.mode = "push"
                        // The action names the view by string and pushes it onto the host's
                        // navigation.
                        showCFFacility.execute()
                    }
                }) {})
            }
        }
        return v
    }

    companion object {

        const val TAG = "FragExpressCare"
        const val CC_NAME = "expressCare"
    }
}
