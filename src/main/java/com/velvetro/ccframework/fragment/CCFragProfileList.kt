/*
 * Builds the health-profile screen: it inflates the layout, loads the stored profiles through the
 * host and, if there are any, shows them in a list with a click listener. Each profile is wrapped
 * in a CCRowData row for CCProfileListAdapter. The add-profile and privacy-policy buttons get Font
 * Awesome icons and click listeners. All of this runs only when ccHost is non-null; otherwise the
 * bare layout is returned. onStart reports a screen view for analytics.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCProfileListAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragProfileList : CCBaseFragment() {

    /**
     * Internal rather than private, so code elsewhere in the module can read these. Both are set
     * only in onCreateView, and the adapter only when profiles exist.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var adapter: CCProfileListAdapter? = null
    private var btnPrivacyPolicy: LinearLayout? = null
    private var btnPrivacyPolicyIcon: TextView? = null
    /**
     * Taken from the host's app config; it stays null when the config or its URL is missing.
     */
    private var privacyPolicyUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.ac_frag_profile_list, container, false)
        val host = ccHost

        // With no host, nothing is loaded or wired, and the inflated layout is returned as it is.
        if (host != null) {
            this.title = host.getString(R.string.title_profiles)

            privacyPolicyUrl = host.ccAppConfig?.privacy_policy_url

            val list = rootView.findViewById<ExpandableHeightListView>(R.id.list)
            val groupList = rootView.findViewById<LinearLayout>(R.id.group_list)
            val btnAdd = rootView.findViewById<View>(R.id.btn_add) as LinearLayout
            val btnAddIcon = rootView.findViewById<View>(R.id.btn_add_icon) as TextView
            val btnAddText = rootView.findViewById<TextView>(R.id.btn_add_text)
            btnPrivacyPolicy = rootView.findViewById(R.id.btn_privacy_policy)
            btnPrivacyPolicyIcon = rootView.findViewById(R.id.btn_privacy_policy_icon)

            // A fresh list is loaded each time the view is created, so a re-created view shows the
            // current stored profiles.
            healthProfileList = SCEHealthProfileList()
            healthProfileList!!.load(host)

            // With zero profiles the adapter stays null, no list is attached and group_list keeps
            // its layout visibility, leaving only the add and privacy buttons.
            if (healthProfileList!!.size() > 0) {
                adapter = CCProfileListAdapter(inflater, host)

                var items = healthProfileList!!.profiles

                val rowList = ArrayList<CCRowData>()

                if (items != null) {
                    for (profile in items) {
                        val name = profile.name
                        // A null name shows as an empty string and a null id becomes row id 0;
                        // otherwise the id is the hashCode of the profile id.
                        val row = CCRowData(name ?: "", profile.id?.hashCode() ?: 0)
                        // Attaches the profile itself, so the row carries the whole object and not
                        // just its displayed name.
                        row.setObject(profile)

                        rowList.add(row)
                    }
                }

                adapter!!.setRowValues(rowList)

                list.adapter = adapter
                // When expanded, the list measures itself to the full height of all its rows
                // instead of scrolling on its own.
                list.isExpanded = true

                list.onItemClickListener = OnProfileItemClickListener(host, this, rootView, inflater)

                groupList.visibility = View.VISIBLE

                // The "create another" wording replaces the layout's default text only when at
                // least one profile exists.
                btnAddText.text = host.getString(R.string.btn_create_another_profile)
            }

            // The glyph from getIcon renders only if the Font Awesome typeface is set on the same
            // TextView.
            btnAddIcon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnAddIcon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-plus")
            btnAdd.setOnClickListener(AddProfileClickListener(host))

            // Safe calls, because these fields are nullable and are read back from findViewById.
            btnPrivacyPolicyIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")

            btnPrivacyPolicy?.setOnClickListener(PrivacyPolicyClickListener(host, this, rootView, inflater))
        }

        return rootView
    }

    override fun onStart() {

        super.onStart()

        // Runs on every start, including returns to this screen, so each visit is logged once
        // more.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_health_profiles))
    }

    companion object {

        private const val TAG = "CCFragProfileList"

        const val VIEW_NAME = "CCHealthProfiles"
    }

}
