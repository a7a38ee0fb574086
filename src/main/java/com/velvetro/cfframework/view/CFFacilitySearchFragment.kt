/*
 * Builds a facility search form where the user picks a city and a location through dialogs, then
 * opens a results view and runs a query. City and location values live in two view models scoped
 * to the host activity, and the form observes their LiveData while its view exists. The search
 * button copies the selected city into the facility model, resets the page to zero, pushes the
 * "CFFacilityResults" view, requeries and logs an analytics event. Each time the fragment resumes,
 * it calls clear() on both models.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.model.CFCity
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import io.fabric.sdk.android.services.common.CommonUtils

/**
 * A [Fragment] subclass.
 */
open class CFFacilitySearchFragment : CCBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.cf_frag_facility_search, container, false)

        parent = v.findViewById(R.id.cells)
        // Without a host activity, the bare inflated layout is returned with no title, icons,
        // listeners or observers set up.
        val activity = ccHost ?: return v
        title = activity.getString(R.string.find_a_location)
        formNameEdit = v.findViewById(R.id.form_name_edit)
        // Turning off state saving keeps the EditText from restoring its own text when the view is
        // recreated.
        formNameEdit?.isSaveEnabled = false
        groupCity = v.findViewById(R.id.city_group)
        groupLocation = v.findViewById(R.id.location_group)

        valueCity = v.findViewById(R.id.form_city_value)
        valueLocation = v.findViewById(R.id.form_location_value)

        disclosureCity = v.findViewById(R.id.form_city_disclosure)
        disclosureCity?.typeface = activity.typefaceManager?.getTypefaceSafe("fontawesome")
        disclosureCity?.text = activity.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        disclosureLocation = v.findViewById(R.id.form_location_disclosure)
        disclosureLocation?.typeface = activity.typefaceManager?.getTypefaceSafe("fontawesome")
        disclosureLocation?.text = activity.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

        groupCity?.setOnClickListener {
            // The keyboard is hidden before the dialog opens, so it does not stay over the dialog.
            CommonUtils.hideKeyboard(activity, formNameEdit)
            val dialog = CityDialog()
            dialog.show(activity.supportFragmentManager, "CityDialog")
        }

        // Scoping to the activity gives every fragment that asks the same activity for
        // CFCityViewModel this same instance, which is how a selection made elsewhere reaches this
        // form.
        val cityModel = ViewModelProvider(activity).get(CFCityViewModel::class.java)
        // The viewLifecycleOwner ties the observer to this view, so it is dropped when the view is
        // destroyed and not added twice after recreation. A city whose toString() is blank, for
        // example "  ", leaves the city field empty.
        cityModel.selected.observe(viewLifecycleOwner, Observer<CFCity> { city ->
            if (!city.toString().isBlank()) {
                val valueCity = v.findViewById<TextView>(R.id.form_city_value)
                valueCity.text = city.toString()
            } else {
                val valueCity = v.findViewById<TextView>(R.id.form_city_value)
                valueCity.text = ""
            }
        })

        groupLocation?.setOnClickListener {
            CommonUtils.hideKeyboard(activity, formNameEdit)
            val dialog = DistanceDialog()
            dialog.show(activity.supportFragmentManager, "DistanceDialog")
        }

        val model = ViewModelProvider(activity).get(CFFacilityViewModel::class.java)

        progressBarCity = v.findViewById(R.id.progress_bar_city)

        btnSearchGo = v.findViewById(R.id.btn_search_go)
        val btnGoIcon = v.findViewById<TextView>(R.id.btn_search_go_icon)
        btnGoIcon.typeface = activity.typefaceManager?.getTypefaceSafe("fontawesome")
        btnGoIcon.text = activity.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-search")
        btnSearchGo?.setOnClickListener {
            // With no selected city, an empty string is stored, so the query gets "" instead of
            // null.
            model.city.value = cityModel.selected.value?.name ?: ""
            // Resetting to page 0 makes a new search start from the first page of results.
            model.page.value = 0
            val action = ACShowViewAction(activity)
            action.view = "CFFacilityResults"
            action.mode = "push"
            // The results view is pushed before requery() runs.
            action.execute()
            model.requery()
            // Log the user engagement in FirebaseAnalytics
            val bundle = Bundle()
            bundle.putString(activity.resources.getString(R.string.analytics_event_parameter_city), model.city.value)
            // This is true only when zip is non-null and non-blank. A zip takes priority.
            // Otherwise, if both lat and lon are filled, the location parameter is the
            // current-location label. If neither holds, the bundle has only the city.
            if(model.zip.value?.isNullOrBlank() == false){
                bundle.putString(activity.resources.getString(R.string.analytics_event_parameter_location), model.zip.value)
            } else if(model.lat.value?.isNullOrBlank() == false && model.lon.value?.isNullOrBlank() == false){
                bundle.putString(activity.resources.getString(R.string.analytics_event_parameter_location), activity.resources.getString(R.string.analytics_event_value_curr_location))
            }
            activity.customFirebaseEvent(activity.resources.getString(R.string.analytics_event_search_providers), bundle)
        }

        btnViewFavs = v.findViewById(R.id.btn_view_favs)
        val btnViewFavsIcon = v.findViewById<TextView>(R.id.btn_view_favs_icon)
        btnViewFavsIcon.typeface = activity.typefaceManager?.getTypefaceSafe("fontawesome")
        btnViewFavsIcon.text = activity.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart")
        btnViewFavs?.setOnClickListener {
            // Log the user engagement in FirebaseAnalytics
            activity.customFirebaseEvent(activity.resources.getString(R.string.analytics_event_view_favs), null)
            CommonUtils.hideKeyboard(activity, formNameEdit)
            val action = ACShowViewAction(activity)
            action.view = "CFFavorites"
            action.mode = "push"
            action.execute()
        }

        btnMainMenu = v.findViewById(R.id.btn_main_menu)
        val btnMainMenuIcon = v.findViewById<TextView>(R.id.btn_main_menu_icon)
        btnMainMenuIcon.typeface = activity.typefaceManager?.getTypefaceSafe("fontawesome")
        btnMainMenuIcon.text = activity.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
        btnMainMenu?.setOnClickListener {
            CommonUtils.hideKeyboard(activity, formNameEdit)
            // Goes back to the root of the host's view stack instead of pushing a new view.
            activity.popToRoot()
        }

        // The location field mirrors the facility model's zip, so a zip set by the distance dialog
        // or by clear() shows up here.
        model.zip.observe(viewLifecycleOwner, Observer<String> { zip ->
            valueLocation?.text = zip
        })

        return v
    }

    override fun onResume() {
        super.onResume()
        val activity: CCHostActivity = ccHost ?: return
        // onResume also runs after the first onCreateView, so clear() is called on the first
        // display as well as on returning to this form.
        ViewModelProvider(activity).get(CFCityViewModel::class.java).clear()
        ViewModelProvider(activity).get(CFFacilityViewModel::class.java).clear()
    }

    override fun onStart() {
        super.onStart()
        val activity: CCHostActivity = ccHost ?: return
        // onStart reports this screen to analytics each time the fragment becomes visible.
        activity.firebaseScreen(activity.getString(R.string.analytics_screen_find_a_doctor))
    }

    companion object {
        /**
         * View name used to show this fragment through the framework's view actions.
         */
        const val VIEW_NAME: String = "CFFacilitySearch"
        const val TAG: String = "CFFacilitySearchFragment"
    }

    // Form Controls

    protected var parent: LinearLayout? = null
    /**
     * All the form controls are null until onCreateView assigns them, and they stay null if no
     * host activity is available.
     */
    protected var formNameEdit: EditText? = null
    protected var groupCity: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null
    protected var valueCity: TextView? = null
    protected var valueLocation: TextView? = null
    protected var disclosureCity: TextView? = null
    protected var disclosureLocation: TextView? = null

    protected var btnSearchGo: LinearLayout? = null
    protected var btnViewFavs: LinearLayout? = null
    protected var btnMainMenu: LinearLayout? = null
    protected var progressBarCity: ProgressBar? = null
}
