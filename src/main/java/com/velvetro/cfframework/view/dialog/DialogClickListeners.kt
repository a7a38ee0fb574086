package com.velvetro.cfframework.view.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel

/** A row of the city list becomes the selected city, then the dialog closes. */
class CityItemClickListener(val model: CFCityViewModel, val dialog: CityDialog, val v: View, val inflater: LayoutInflater)
    : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        model.selected.value = dialog.adapter.getObject(position)
        dialog.dismiss()
    }
}

/** Closes the city dialog and leaves the selection as it was. */
class CityCancelClickListener(val model: CFCityViewModel, val dialog: CityDialog, val v: View, val inflater: LayoutInflater)
    : View.OnClickListener {
    override fun onClick(view: View?) = dialog.dismiss()
}

/** A row of the insurance list becomes the selected insurance, then the dialog closes. */
class InsuranceItemClickListener(val model: CFInsuranceViewModel, val dialog: InsuranceDialog, val v: View, val inflater: LayoutInflater)
    : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        model.selectedIdx.value = position
        model.selected.value = dialog.adapter.getObject(position)
        dialog.dismiss()
    }
}

/** Closes the insurance dialog and leaves the selection as it was. */
class InsuranceCancelClickListener(val model: CFInsuranceViewModel, val dialog: InsuranceDialog, val v: View, val inflater: LayoutInflater)
    : View.OnClickListener {
    override fun onClick(view: View?) = dialog.dismiss()
}

/** A row of the specialty list becomes the selected specialty, then the dialog closes. */
class SpecialtyItemClickListener(val model: CFSpecialtyViewModel, val dialog: SpecialtyDialog) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        model.selectedIdx.value = position
        model.selected.value = dialog.adapter.getObject(position)
        dialog.dismiss()
    }
}

class SpecialtyCancelClickListener(val dialog: DialogFragment) : View.OnClickListener {
    override fun onClick(view: View?) = dialog.dismiss()
}

/**
 * Takes the zip typed in the distance dialog as the search location, in place of the device
 * location, for both the provider and the location search.
 */
class DistanceZipClickListener(val ccHost: CCHostActivity, val dialog: DistanceDialog, val v: View?) : View.OnClickListener {
    override fun onClick(view: View?) {
        val zip = v?.findViewById<EditText>(R.id.zip_edit)?.text?.toString()?.trim() ?: ""
        val provider = ViewModelProvider(ccHost)
        provider.get(CFContactViewModel::class.java).apply { lat.value = ""; lon.value = ""; this.zip.value = zip }
        provider.get(CFFacilityViewModel::class.java).apply { lat.value = ""; lon.value = ""; this.zip.value = zip }
        dialog.dismiss()
    }
}

/** Closes the distance dialog and leaves the location as it was. */
class DistanceCancelClickListener(val model: CFContactViewModel, val dialog: DistanceDialog, val v: View?) : View.OnClickListener {
    override fun onClick(view: View?) = dialog.dismiss()
}
