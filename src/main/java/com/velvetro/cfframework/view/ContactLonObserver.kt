package com.velvetro.cfframework.view

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFContactViewModel

/**
 * Shows "Current location" in the search form's location row once the device location is the
 * search location; a cleared location empties the row unless a zip is shown there.
 */
class ContactLonObserver(val ccHost: CCHostActivity, val fragment: CFContactSearchFragment, val view: View) : Observer<String> {
    override fun onChanged(lon: String?) {
        val valueLocation = view.findViewById<TextView>(R.id.form_location_value) ?: return
        if (!lon.isNullOrBlank()) {
            valueLocation.text = ccHost.getString(R.string.current_location)
        } else if (ViewModelProvider(ccHost).get(CFContactViewModel::class.java).zip.value.isNullOrBlank()) {
            valueLocation.text = ""
        }
    }
}
