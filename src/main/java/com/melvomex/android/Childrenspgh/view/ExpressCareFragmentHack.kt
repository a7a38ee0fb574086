/*
 * Shows a spinner while facility data loads, then fills the subtitles of the menu that the base
 * list fragment already built. The view model is created once the host is available. The observer
 * is attached before the host is asked for a location. After the location callback sets the
 * coordinates and requeries, each new facility list is matched to the menu elements by title and
 * the menu is handed back to the adapter.
 */
package com.melvomex.android.Childrenspgh.view

import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import com.melvomex.android.Childrenspgh.R

class ExpressCareFragmentHack: CCFragListMenu() {

    /**
     * Stays null when there was no ccHost during onCreateView, so the visibility changes later do
     * nothing.
     */
    private var progressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedState)
        if (ccHost != null) {
            progressBar = view?.findViewById(R.id.indeterminateBar)
            progressBar?.visibility = View.VISIBLE
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val host = ccHost
        host?.let {
            // Scoping the view model to the host means other code asking the same host gets the
            // same instance.
            val viewModel = ViewModelProvider(it).get(CFFacilityViewModel::class.java)
            observeViewModel(viewModel)

            // The observer is already attached here, so the list produced by the requery in the
            // callback reaches onChanged.
            host.tryGetLocation(object: CCHostActivity.OnLocationDataRetrieved {
                override fun dataRetrieved(locationResult: Location?) {
                    // With no location, both values become "", so no location is sent.
                    viewModel.lat.value = locationResult?.latitude?.toString() ?: ""
                    viewModel.lon.value = locationResult?.longitude?.toString() ?: ""
                    // Both coordinates are set before requerying, so the query never sees a new
                    // latitude paired with an old longitude.
                    viewModel.requery()
                    Log.e("FragExpressCare", "Distance calc from ${viewModel.lat.value} ${viewModel.lon.value}")
                }
            })
        }
    }

    private fun observeViewModel(viewModel: CFFacilityViewModel) {
        // Tied to the view lifecycle, so updates stop once the fragment's view is destroyed.
        viewModel.list.observe(viewLifecycleOwner, object: Observer<List<CFFacility>>{
            override fun onChanged(t: List<CFFacility>?) {
                // The spinner is hidden on every emission, even a null list.
                progressBar?.visibility = View.INVISIBLE
                t?.let { facilities ->
                    menu?.let { menu ->
                        for(sec in menu.sections!!) {
                            for (element in sec.elements!!) {
                                for (fac in facilities) {
                                    try {
                                        // Menu elements and facilities are matched by their titles, ignoring case and non-alphanumerics
                                        val elementTitleStripped = element.title?.replace("[^a-zA-Z0-9]".toRegex(), "")?.toLowerCase() ?: ""
                                        val facTitleStripped = fac.title?.replace("[^a-zA-Z0-9]".toRegex(), "")?.toLowerCase() ?: ""
                                        if (elementTitleStripped == facTitleStripped) {
                                            // For example, distance 2.5 with wait_time "15 min"
                                            // gives "Distance 2.5 miles; 15 min". Distance alone
                                            // gives "Distance 2.5 miles". Wait time alone gives
                                            // "15 min".
                                            var distanceString: String? = null
                                            var waitTimeString: String? = null
                                            if (fac.distance != null) {
                                                distanceString = "Distance ${fac.distance} miles"
                                            }
                                            if (fac.wait_time != null) {
                                                waitTimeString = fac.wait_time
                                            }
                                            if (distanceString == null && waitTimeString == null) { // nothing to show
                                                // Leaves the element's existing subtitle untouched
                                                // and stops searching facilities for this element.
                                                break
                                            }
                                            var combinedString = distanceString ?: waitTimeString
                                            if (distanceString != null && waitTimeString != null) {
                                                combinedString += "; $waitTimeString"
                                            }
                                            element.subtitle = combinedString
                                            // Only the first facility whose stripped title matches
                                            // is used. Later matches are skipped.
                                            break
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        }
                        this@ExpressCareFragmentHack.menu = menu
                        // The adapter is refilled with the updated subtitles.
                        adapter?.fillObjects(menu)
                    }
                    // This runs even when menu is null, so the list is still refreshed.
                    adapter?.notifyDataSetChanged()
                }
            }

        })
    }
}
