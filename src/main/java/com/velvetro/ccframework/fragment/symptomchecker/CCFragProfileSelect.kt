/*
 * Starts a new encounter in one of two ways: from a saved profile row, or from the age and gender
 * segment buttons followed by Continue. Both paths clear the host's encounter, fill it in, log an
 * event and push CCFragSymptomBrowser. The ageGroup and gender fields hold the segment choice.
 * styleSegments repaints all four buttons from those fields after every tap. On a pediatric host
 * the age buttons are hidden and the child group is always used.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCProfileBtnAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList

/**
 * The first step of the symptom checker (view "CCSymptoms"): check symptoms for a saved health
 * profile, or for an age group and gender. The choice starts a new encounter and opens the
 * symptom browser.
 */
class CCFragProfileSelect : CCBaseFragment() {

    override val backstackTag: String = TAG

    /**
     * CHILD and ANY until a segment is tapped; with ANY, neither gender button is drawn as
     * selected.
     */
    private var ageGroup = SCEEncounter.AgeGroup.CHILD
    private var gender = SCEHealthProfile.GenderType.ANY
    /**
     * Filled in onCreateView with the four segment buttons by view id, so styleSegments can
     * repaint them.
     */
    private val segments = mutableMapOf<Int, TextView>()
    /**
     * The profile list's adapter, set in onCreateView; null before then.
     */
    internal var adapter: CCProfileBtnAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.ac_frag_profile_select, container, false)
        val host = ccHost ?: return rootView
        // A title set by the caller is kept; only a blank one gets the default.
        if (title.isBlank()) title = host.getString(R.string.title_symptom_checker)
        host.hideRightNav()

        // saved profiles with a birth date, one button each
        val profileList = SCEHealthProfileList()
        profileList.load(host)
        // The filtered list is both the adapter's data and the source of ad.getProfile, so click
        // positions match rows.
        val profiles = profileList.profiles.filter { it.isComplete }
        val ad = CCProfileBtnAdapter(host.layoutInflater)
        ad.list = profiles
        adapter = ad
        rootView.findViewById<ExpandableHeightListView>(R.id.list).apply {
            isExpanded = true
            adapter = ad
            setOnItemClickListener { _, _, position, _ -> profileSelected(ad.getProfile(position)) }
        }
        // The group is only made visible here; with no complete profile it keeps the layout's own
        // visibility.
        if (profiles.isNotEmpty()) rootView.findViewById<View>(R.id.group_profiles).visibility = View.VISIBLE

        // or an age group and gender
        if (host.isPeds) rootView.findViewById<View>(R.id.group_age).visibility = View.GONE
        for (id in listOf(R.id.btn_child, R.id.btn_adult, R.id.btn_male, R.id.btn_female)) {
            val tv = rootView.findViewById<TextView>(id)
            segments[id] = tv
            tv.setOnClickListener { segmentSelected(id) }
        }
        styleSegments()
        rootView.findViewById<View>(R.id.btn_continue).setOnClickListener { ageGroupSelected() }
        return rootView
    }

    /**
     * A child or adult tap changes only the age group, and a male or female tap changes only the
     * gender. Once a gender is picked, there is no way back to ANY.
     */
    private fun segmentSelected(id: Int) {
        when (id) {
            R.id.btn_child -> ageGroup = SCEEncounter.AgeGroup.CHILD
            R.id.btn_adult -> ageGroup = SCEEncounter.AgeGroup.ADULT
            R.id.btn_male -> gender = SCEHealthProfile.GenderType.MALE
            R.id.btn_female -> gender = SCEHealthProfile.GenderType.FEMALE
        }
        styleSegments()
    }

    private fun styleSegments() {
        val host = ccHost ?: return
        for ((id, tv) in segments) {
            // The else branch stands for btn_female, since the map only ever holds the four ids
            // registered in onCreateView.
            val selected = when (id) {
                R.id.btn_child -> ageGroup == SCEEncounter.AgeGroup.CHILD
                R.id.btn_adult -> ageGroup == SCEEncounter.AgeGroup.ADULT
                R.id.btn_male -> gender == SCEHealthProfile.GenderType.MALE
                else -> gender == SCEHealthProfile.GenderType.FEMALE
            }
            tv.isSelected = selected
            // Selected buttons use the primary background with contrast text; unselected ones swap
            // to the content background with primary-colored text.
            tv.setBackgroundColor(ContextCompat.getColor(host, if (selected) R.color.segmented_control_primary_background else R.color.contentBackground))
            tv.setTextColor(ContextCompat.getColor(host, if (selected) R.color.segmented_control_primary_contrast else R.color.segmented_control_primary_background))
        }
    }

    internal fun profileSelected(profile: SCEHealthProfile) {
        val host = ccHost ?: return
        // The encounter is cleared first, so host.encounter below is the fresh one being filled.
        host.clearEncounter()
        val encounter = host.encounter
        encounter.healthProfileId = profile.id
        encounter.name = profile.name
        encounter.isHealthProfileSelf = profile.isSelf
        // The age in days is set first, then the group from the profile's years. A 17-year-old on
        // a non-pediatric host gets CHILD, and an 18-year-old gets ADULT.
        encounter.setAge(profile.ageInDays)
        encounter.setAge(if (host.isPeds || profile.ageInYears < ADULT_AGE) SCEEncounter.AgeGroup.CHILD else SCEEncounter.AgeGroup.ADULT)
        // A profile with no gender checks symptoms for any gender.
        encounter.setGender(profile.gender ?: SCEHealthProfile.GenderType.ANY)
        firebaseEvent("select_profile", "age_group" to encounter.ageGroupLabel, "gender" to encounter.gender.toString())
        showSymptomBrowser()
    }

    internal fun ageGroupSelected() {
        val host = ccHost ?: return
        host.clearEncounter()
        val encounter = host.encounter
        // On a pediatric host the segment's age group is ignored.
        encounter.setAge(if (host.isPeds) SCEEncounter.AgeGroup.CHILD else ageGroup)
        encounter.setGender(gender)
        firebaseEvent("select_age_gender", "age_group" to encounter.ageGroupLabel, "gender" to encounter.gender.toString())
        showSymptomBrowser()
    }

    private fun showSymptomBrowser() {
        ccHost?.showFragment(CCFragSymptomBrowser(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    companion object {
        const val TAG = "CCFragProfileSelect"
        const val VIEW_NAME = "CCSymptoms"
        /**
         * The age in years at which a profile counts as an adult in profileSelected.
         */
        private const val ADULT_AGE = 18
    }
}
