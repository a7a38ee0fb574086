/*
 * Lets the user pick where distance is measured from: a zip entry, the device location, or cancel.
 * With a host attached, onCreateView binds the three buttons. The location button asks the host
 * for a location, writes it into the activity-scoped CFContactViewModel, copies it into
 * CFFacilityViewModel and then dismisses.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

class DistanceDialog : DialogFragment() {
    /**
     * Set in onAttach only when the context is a CCHostActivity; if it stays null, no button gets
     * a listener.
     */
    var ccHost: CCHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View? = inflater.inflate(R.layout.cf_dialog_distance, container, false)
        if (ccHost != null) {
            val factory = ViewModelProvider(ccHost!!)
            val model: CFContactViewModel = factory.get(CFContactViewModel::class.java)
            v?.findViewById<TextView>(R.id.btn_enter_zip)?.setOnClickListener(DistanceZipClickListener(ccHost!!, this, v))

            v?.findViewById<TextView>(R.id.btn_use_location)?.setOnClickListener(object : android.view.View.OnClickListener {
                override fun onClick(v: View?) {
                    ccHost!!.tryGetLocation(object : CCHostActivity.OnLocationDataRetrieved {
                        override fun dataRetrieved(loc: Location?) {
                            // A null location stores "" in both lat and lon, so no location is
                            // sent. The location search reads the same choice, which replaces a zip.
                            model.zip.value = ""
                            model.lat.value = loc?.latitude?.toString() ?: ""
                            model.lon.value = loc?.longitude?.toString() ?: ""
                            // The facility model reads lat and lon back from the contact model
                            // after they are set, so both hold the same strings and both have
                            // their zip cleared. For example, a latitude of 12.5 becomes "12.5" in
                            // each.
                            factory.get(CFFacilityViewModel::class.java).let { it.zip.value = ""; it.lat.value = model.lat.value; it.lon.value = model.lon.value }
                        }
                    })
                    // Dismissal follows straight after the request is made; the callback writes
                    // only to activity-scoped models, so it does not depend on the dialog.
                    dismiss()
                }
            })
            v?.findViewById<TextView>(R.id.btn_cancel)?.setOnClickListener(DistanceCancelClickListener(model, this, v))
        }
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            ccHost = context
        }
    }
}
