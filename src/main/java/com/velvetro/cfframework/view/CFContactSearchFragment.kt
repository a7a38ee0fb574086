/*
 * Shows a search form with a free-text name field and rows for specialty, insurance, location and
 * city, each of which hides the keyboard and opens its own dialog when tapped. Selections are read
 * back by observing LiveData on view models obtained from the host activity, so the same instances
 * are shared across that activity rather than tied to this fragment. The search button copies the
 * current selections into CFContactViewModel, resets paging, pushes the results view, requeries
 * and logs an analytics event. onResume clears all four models, so each time the screen resumes
 * its selections start empty.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.view.dialog.InsuranceDialog
import com.velvetro.cfframework.view.dialog.SpecialtyDialog
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel

import io.fabric.sdk.android.services.common.CommonUtils

/**
 * Declared open with protected view fields so subclasses can reach the same widgets; every field
 * stays null until onCreateView runs and also stays null if there is no host.
 */
open class CFContactSearchFragment : CCBaseFragment() {
    protected var parent : LinearLayout? = null
    protected var groupSpecialty: LinearLayout? = null
    protected var groupInsurance: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null
    protected var groupCity: LinearLayout? = null
    protected var formNameEdit: EditText? = null
    protected var valueSpecialty: TextView? = null
    protected var valueInsurance: TextView? = null
    protected var valueLocation: TextView? = null
    protected var valueCity: TextView? = null
    protected var progressBarSpecialty: ProgressBar? = null
    protected var progressBarInsurance: ProgressBar? = null
    protected var progressBarCity: ProgressBar? = null
    protected var disclosureSpecialty : TextView? = null
    protected var disclosureInsurance : TextView? = null
    protected var disclosureLocation: TextView? = null
    protected var disclosureCity: TextView? = null
    protected var btnSearchGo : LinearLayout? = null
    protected var btnViewFavs : LinearLayout? = null
    protected var btnMainMenu : LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call's returned view is ignored; this fragment always inflates and returns its
        // own layout.
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.cf_frag_contact_search, container, false)
        parent = view.findViewById(R.id.cells)

        (ccHost)?.let {
            // Everything in this block runs only when ccHost is non-null; without a host the
            // inflated layout is returned with no title, icons, listeners or observers.
            title = it.getString(R.string.find_a_doctor)
            formNameEdit = view.findViewById(R.id.form_name_edit)
            // Turning off state saving stops Android restoring the typed name after recreation, so
            // the name field starts empty just as the cleared view models do.
            formNameEdit?.isSaveEnabled = false
            groupSpecialty = view.findViewById(R.id.specialty_group)
            groupInsurance = view.findViewById(R.id.insurance_group)
            groupLocation = view.findViewById(R.id.location_group)
            groupCity = view.findViewById(R.id.city_group)
            valueSpecialty = view.findViewById(R.id.form_specialty_value)
            valueInsurance = view.findViewById(R.id.form_insurance_value)
            valueLocation = view.findViewById(R.id.form_location_value)
            valueCity = view.findViewById(R.id.form_city_value)
            disclosureSpecialty = view.findViewById(R.id.form_specialty_disclosure)
            disclosureInsurance = view.findViewById(R.id.form_insurance_disclosure)
            disclosureLocation = view.findViewById(R.id.form_location_disclosure)
            disclosureCity = view.findViewById(R.id.form_city_disclosure)
            // Each disclosure arrow is a glyph from the icon font, so the font typeface must be
            // set for the icon text to render as an arrow.
            disclosureSpecialty?.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureSpecialty?.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosureInsurance?.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureInsurance?.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosureLocation?.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureLocation?.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosureCity?.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureCity?.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            // Passing the activity rather than the fragment scopes the model to the host, so any
            // other fragment of that activity asking for the same class gets this instance.
            val specialtyModel = ViewModelProvider(it).get(CFSpecialtyViewModel::class.java)
            // Handle show specialty dialog on touch
            groupSpecialty?.setOnClickListener { _ ->
                CommonUtils.hideKeyboard(it, formNameEdit)
                val fragment = SpecialtyDialog()
                fragment.show(it.supportFragmentManager, "SpecialtyDialog")
            }
            // Observe selected specialty
            specialtyModel.selected.observe(viewLifecycleOwner, { specialty ->
                if (!specialty.code.isNullOrBlank()) {
                    // A specialty is shown only when its code is non-blank; for example a
                    // selection with a code of "" leaves the row empty even if its name is set.
                    view.findViewById<TextView>(R.id.form_specialty_value).text = specialty.toString()
                } else {
                    view.findViewById<TextView>(R.id.form_specialty_value).text = ""
                }
            })

            // Handle selection of city
            groupCity?.setOnClickListener { _ ->
                CommonUtils.hideKeyboard(it, formNameEdit)
                val fragment = CityDialog()
                fragment.show(it.supportFragmentManager, "CityDialog")
            }

            val cityModel = ViewModelProvider(it).get(CFCityViewModel::class.java)
            // Observe selected city
            cityModel.selected.observe(viewLifecycleOwner, { city ->
                if (!city.toString().isNullOrBlank()) {
                    // Unlike specialty, city and insurance are checked through their string form,
                    // so the row text is whatever toString returns unless that is blank.
                    view.findViewById<TextView>(R.id.form_city_value).text = city.toString()
                } else {
                    view.findViewById<TextView>(R.id.form_city_value).text =  ""
                }
            })

            // Handle selection of insurance
            groupInsurance?.setOnClickListener { _ ->
                CommonUtils.hideKeyboard(it, formNameEdit)
                val fragment = InsuranceDialog()
                fragment.show(it.supportFragmentManager, "InsuranceDialog")
            }

            val insuranceModel = ViewModelProvider(it).get(CFInsuranceViewModel::class.java)
            // Observe selected insurance
            insuranceModel.selected.observe(viewLifecycleOwner, { insurance ->
                if (!insurance.toString().isNullOrBlank()) {
                    view.findViewById<TextView>(R.id.form_insurance_value).text = insurance.toString()
                } else {
                    view.findViewById<TextView>(R.id.form_insurance_value).text = ""
                }
            })

            // Holds the actual search criteria; the per-field models only keep the current
            // selections until search is pressed.
            val contactModel = ViewModelProvider(it).get(CFContactViewModel::class.java)

            // Handle selection of location
            groupLocation?.setOnClickListener { _ ->
                CommonUtils.hideKeyboard(it, formNameEdit)
                val fragment = DistanceDialog()
                fragment.show(it.supportFragmentManager, "DistanceDialog")
            }

            // Only the specialty and city progress bars are looked up here.
            progressBarSpecialty = view.findViewById(R.id.progress_bar_specialty)
            progressBarCity = view.findViewById(R.id.progress_bar_city)
            // Set up search go button
            btnSearchGo = view.findViewById(R.id.btn_search_go)
            val btnSearchGoIcon = view.findViewById<TextView>(R.id.btn_search_go_icon)
            btnSearchGoIcon.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            btnSearchGoIcon.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-search")
            // Order matters: all filter values are copied into the contact model before the
            // results view is pushed and requery is called, and page is reset to 0 so a new search
            // starts at the first page.
            btnSearchGo?.setOnClickListener { _ ->
                contactModel.city.value = cityModel.selected.value?.name ?: ""
                // A missing city or specialty becomes an empty string, so the stored filters are
                // never null for those two fields.
                contactModel.specialty.value = specialtyModel.selected.value?.code ?: ""
                contactModel.name.value = formNameEdit?.text.toString()
                // No elvis default here, so insurance stays null when nothing was selected.
                contactModel.insurance.value = insuranceModel.selected.value?.id
                contactModel.page.value = 0

                // The results screen is opened by view name through the host's action system and
                // pushed onto the stack, so the search form stays below it.
                val act = ACShowViewAction(it)
                act.view = "CFContactResults"
                act.mode = "push"
                act.execute()
                contactModel.requery()

                // Analytics
                val bundle = Bundle().apply {
                    putString(it.resources.getString(R.string.analytics_event_parameter_specialty), contactModel.specialty.value)
                    putString(it.resources.getString(R.string.analytics_event_parameter_name), contactModel.name.value)
                    putString(it.resources.getString(R.string.analytics_event_parameter_city), contactModel.city.value)
                    // Location is logged from the zip when it has text; otherwise, if both lat and
                    // lon are non-blank, a fixed "current location" value is logged instead; with
                    // neither, the location parameter is omitted.
                    if (!contactModel.zip.value.isNullOrBlank()) {
                        putString(it.resources.getString(R.string.analytics_event_parameter_location), contactModel.zip.value)
                    } else if((!contactModel.lat.value.isNullOrBlank() && !contactModel.lon.value.isNullOrBlank())) {
                        putString(it.resources.getString(R.string.analytics_event_parameter_location), it.resources.getString(R.string.analytics_event_value_curr_location))
                    }
                }
                // The event fires after requery, using the same values that were just written to
                // the contact model.
                it.customFirebaseEvent(it.resources.getString(R.string.analytics_event_search_providers), bundle)
            }

            // Set up view favs button
            btnViewFavs = view.findViewById(R.id.btn_view_favs)
            val btnViewFavsIcon = view.findViewById<TextView>(R.id.btn_view_favs_icon)
            btnViewFavsIcon.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            btnViewFavsIcon.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart")
            // The favorites event is logged before navigation, with no parameters.
            btnViewFavs?.setOnClickListener { _ ->
                // Analytics
                it.customFirebaseEvent(it.resources.getString(R.string.analytics_event_view_favs), null)

                // Hides the keyboard before pushing the favorites view by name, just as the row
                // taps do before opening a dialog.
                CommonUtils.hideKeyboard(it, formNameEdit)
                val act = ACShowViewAction(it)
                act.view = "CFFavorites"
                act.mode = "push"
                act.execute()
            }
            // Set up main menu button
            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            val btnMainMenuIcon = view.findViewById<TextView>(R.id.btn_main_menu_icon)
            btnMainMenuIcon.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMainMenuIcon.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
            btnMainMenu?.setOnClickListener { _ ->
                CommonUtils.hideKeyboard(it, formNameEdit)
                // Unlike the other buttons this navigates back to the root of the host's stack
                // instead of pushing a new view.
                it.popToRoot()
            }

            // Longitude changes are handed to ContactLonObserver together with the host, this
            // fragment and the root view.
            contactModel.lon.observe(viewLifecycleOwner, ContactLonObserver(it, this, view))
            // The zip string is shown in the location row exactly as stored, so a null or empty
            // zip clears the row text.
            contactModel.zip.observe(viewLifecycleOwner, { value ->
                // Set UI
                valueLocation?.text = value
            })
        }
        // Returned whether or not the host block ran.
        return view
    }

    override fun onStart() {
        super.onStart()
        (ccHost)?.let {
            // Logs the screen view on each start, which also covers returning to this fragment
            // after it was stopped.
            it.firebaseScreen(it.getString(R.string.analytics_screen_find_a_doctor))
        }
    }

    override fun onResume() {
        super.onResume()
        (ccHost)?.let {
            // Clearing on every resume means selections made before leaving the screen do not
            // carry over when it comes back into view.
            ViewModelProvider(it).get(CFSpecialtyViewModel::class.java).clear()
            ViewModelProvider(it).get(CFCityViewModel::class.java).clear()
            ViewModelProvider(it).get(CFInsuranceViewModel::class.java).clear()
            // The contact model holding the search criteria is cleared too, so the last search is
            // not kept either.
            ViewModelProvider(it).get(CFContactViewModel::class.java).clear()
        }
    }

    companion object {
        /**
         * TAG and VIEW_NAME are fixed identifiers; VIEW_NAME follows the same naming form as the
         * view names passed to ACShowViewAction above.
         */
        const val TAG = "CFContactSearchFragment"
        const val VIEW_NAME = "CFContactSearch"
    }
}
