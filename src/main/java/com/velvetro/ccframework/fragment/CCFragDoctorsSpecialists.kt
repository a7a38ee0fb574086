/*
 * Screen that lists a health profile's primary-care doctor and dentist as two tappable rows, plus
 * a main-menu button. onCreateView binds the views and sets their FontAwesome glyphs. onResume
 * then calls refreshProvidersState, which reloads the stored profile list and selects the profile
 * by healthProfileId. For each row it sets the label, the text colour and a BuildOnClickListener
 * whose DialogContents and occupied flag depend on whether that provider exists.
 * setHealthProfileId must be called before the fragment resumes, or the lookup runs with a null
 * id. Profile and dialog-view fields are internal because the click listeners read and write them,
 * and DialogBtn1ClickListener calls refreshProvidersState again after saving a new contact.
 */
package com.velvetro.ccframework.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

class CCFragDoctorsSpecialists : CCBaseFragment() {

    private var msgTop: TextView? = null

    private var btnDoctor: RelativeLayout? = null
    private var btnDentist: RelativeLayout? = null

    private var doctorName: TextView? = null
    private var dentistName: TextView? = null

    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var disclosureBtnDoctor: TextView? = null
    private var disclosureBtnDentist: TextView? = null

    /**
     * Set through setHealthProfileId and used only as the key for the lookup in
     * refreshProvidersState.
     */
    internal var healthProfileId: String? = null

    /**
     * Replaced by a freshly loaded list on every refresh. DialogBtn1ClickListener updates and
     * saves through this same instance, so the profile it edits belongs to this list.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var healthProfile: SCEHealthProfile? = null

    /**
     * Null when the profile is missing or has no provider of that type. Null selects the "select
     * contact" state of the row.
     */
    internal var providerDoctor: SCEProvider? = null
    internal var providerDentist: SCEProvider? = null

    /**
     * Written by BuildOnClickListener each time a dialog opens. They hold the views of the latest
     * dialog, or null before any dialog has been shown.
     */
    internal var dialogTitle: TextView? = null
    internal var btn1Icon: TextView? = null
    internal var btn1Text: TextView? = null
    internal var btn1: LinearLayout? = null
    internal var btn2Icon: TextView? = null
    internal var btn2Text: TextView? = null
    internal var btn2: LinearLayout? = null

    internal var ionicons: Typeface? = null
    internal var fontAwesome: Typeface? = null

    /**
     * The icon fields are ionicons names. BuildOnClickListener resolves them with
     * getIcon(ACHostActivity.ICONSET_IONICONS, ...) and the ionicons typeface.
     */
    internal inner class DialogContents(var title: String, var btn1Icon: String, var btn2Icon: String,
                                        var btn1Text: String, var btn2Text: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        /**
         * attachToRoot is false because the fragment machinery attaches the returned view to the
         * container itself.
         */
        val v = inflater.inflate(R.layout.ac_frag_doctors_specialists, container, false)

        val ccHost = ccHost
        if (ccHost != null) {
            // When ccHost is null, no views are bound and every field stays null, so all later
            // updates are skipped by their null checks.
            this.title = ccHost.getString(R.string.title_doctors)

            msgTop = v.findViewById(R.id.msg_top) as TextView?

            btnDoctor = v.findViewById(R.id.btn_doctor) as RelativeLayout?
            btnDentist = v.findViewById(R.id.btn_dentist) as RelativeLayout?

            doctorName = v.findViewById(R.id.doctor_name) as TextView?
            dentistName = v.findViewById(R.id.dentist_name) as TextView?

            btnMainMenu = v.findViewById(R.id.btn_main_menu) as LinearLayout?
            disclosureBtnDoctor = v.findViewById(R.id.doctor_disclosure) as TextView?
            disclosureBtnDentist = v.findViewById(R.id.dentist_disclosure) as TextView?
            iconBtnMainMenu = v.findViewById(R.id.btn_main_menu_icon) as TextView?
            if (iconBtnMainMenu != null) {
                // Glyphs from getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-...") only render with
                // the fontawesome typeface, so the typeface is set before the text.
                iconBtnMainMenu!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"));
            }
            // The typeface has to be applied for the "fa-th" glyph returned by getIcon to render
            // as an icon.
            if (iconBtnMainMenu != null) {
                iconBtnMainMenu!!.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th");
            }
            if (disclosureBtnDoctor != null) {
                disclosureBtnDoctor!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"));
            }
            if (disclosureBtnDoctor != null) {
                // "fa-angle-right" marks both rows as tappable. Both disclosure views use the same
                // FontAwesome setup as the menu icon.
                disclosureBtnDoctor!!.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right");
            }
            if (disclosureBtnDentist != null) {
                disclosureBtnDentist!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"));
            }
            if (disclosureBtnDentist != null) {
                disclosureBtnDentist!!.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right");
            }

            if (btnMainMenu != null) {
                // The main-menu button is wired once here, unlike the provider rows, which are
                // rewired on every refresh.
                btnMainMenu!!.setOnClickListener(MainMenuClickListener(ccHost))
            }
        }
        return v
    }

    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    // Opens the two-button dialog for a doctor/dentist slot
    private fun buildOnClickListener(dialogContents: DialogContents, occupied: Boolean,
                                     providerType: SCEProvider.ProviderType): View.OnClickListener {
        // A new listener object is created for each row on each refresh, carrying that row's
        // dialog contents and state.
        return BuildOnClickListener(this, dialogContents, occupied, providerType)
    }

    // Reloads the stored profile and updates names, colors and click handlers of both provider rows
    internal fun refreshProvidersState() {
        val ccHost = ccHost
        if (ccHost != null) {
            // The list is reloaded from storage on every refresh, so changes saved by the dialog
            // listeners show up right away.
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(ccHost)
            healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
            // A missing profile yields null for both providers, so both rows fall into the empty
            // "select contact" state.
            providerDoctor = if (healthProfile != null) healthProfile!!.getProvider(SCEProvider.ProviderType.PRIMARYCARE) else null
            providerDentist = if (healthProfile != null) healthProfile!!.getProvider(SCEProvider.ProviderType.DENTIST) else null
            // If resources is null, the colour stays null and the name keeps its current colour.
            val primaryTextColor = if (ccHost.resources != null) ccHost.resources.getColor(R.color.primaryText) else null
            val grayedOutColor = if (ccHost.resources != null) ccHost.resources.getColor(R.color.grayedout) else null
            if (providerDoctor != null) {
                if (doctorName != null) {
                    doctorName!!.text = providerDoctor!!.getName()
                }
                if (primaryTextColor != null && doctorName != null) {
                    doctorName!!.setTextColor(primaryTextColor)
                }
                if (btnDoctor != null) {
                    // For a filled slot, button 1 offers a call, and its label is the
                    // stringbuilder_call text with the provider's name appended directly, with no
                    // separator added here. Button 2 offers removal.
                    val dc = DialogContents(ccHost.getString(R.string.dialog_call_or_select_doctor),
                        "ion-md-call", "ion-md-remove-circle",
                        ccHost.getString(R.string.stringbuilder_call) + providerDoctor!!.getName(),
                        ccHost.getString(R.string.dialog_remove_doctor))
                    // occupied = true makes button 1 dial the stored phone number.
                    btnDoctor!!.setOnClickListener(buildOnClickListener(dc, true, SCEProvider.ProviderType.PRIMARYCARE))
                }
            } else {
                if (doctorName != null) {
                    doctorName!!.text = ccHost.getString(R.string.label_select_contact)
                }
                if (grayedOutColor != null && doctorName != null) {
                    doctorName!!.setTextColor(grayedOutColor)
                }

                if (btnDoctor != null) {

                    // For an empty slot, the dialog offers picking from contacts (button 1) or
                    // creating one (button 2).
                    val dc = DialogContents(ccHost.getString(R.string.dialog_select_doctor),
                        "ion-md-contact", "ion-md-add-circle",
                        ccHost.getString(R.string.dialog_select_from_contacts),
                        ccHost.getString(R.string.dialog_create_contact))
                    // occupied = false makes button 1 open the contact picker and store the result
                    // as the primary-care provider.
                    btnDoctor!!.setOnClickListener(buildOnClickListener(dc, false, SCEProvider.ProviderType.PRIMARYCARE))
                }
            }
            if (providerDentist != null) {
                if (dentistName != null) {
                    dentistName!!.text = providerDentist!!.getName()
                }
                if (primaryTextColor != null && dentistName != null) {
                    dentistName!!.setTextColor(primaryTextColor)
                }
                if (btnDentist != null) {
                    // The dentist row reuses the doctor dialog strings and differs only in the
                    // provider it reads and the ProviderType it passes.
                    val dc = DialogContents(ccHost.getString(R.string.dialog_call_or_select_doctor),
                        "ion-md-call", "ion-md-remove-circle",
                        ccHost.getString(R.string.stringbuilder_call) + providerDentist!!.getName(),
                        ccHost.getString(R.string.dialog_remove_doctor))
                    btnDentist!!.setOnClickListener(buildOnClickListener(dc, true, SCEProvider.ProviderType.DENTIST))
                }
            } else {
                if (dentistName != null) {
                    dentistName!!.text = ccHost.getString(R.string.label_select_contact)
                }
                if (grayedOutColor != null && dentistName != null) {
                    dentistName!!.setTextColor(grayedOutColor)
                }
                if (btnDentist != null) {

                    val dc = DialogContents(ccHost.getString(R.string.dialog_select_doctor),
                        "ion-md-contact", "ion-md-add-circle",
                        ccHost.getString(R.string.dialog_select_from_contacts),
                        ccHost.getString(R.string.dialog_create_contact))
                    // Same empty-slot dialog as the doctor row, but the picked contact is stored
                    // with type DENTIST.
                    btnDentist!!.setOnClickListener(buildOnClickListener(dc, false, SCEProvider.ProviderType.DENTIST))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the rows reflect edits made while the fragment was not visible.
        refreshProvidersState()

        // The top message is set only when the profile was found, so it keeps the layout's text
        // otherwise.
        if (healthProfile != null && msgTop != null) {
            msgTop!!.text = ccHost?.getFlexibleString(R.array.with_context_store_doctors, healthProfile!!)
        }
    }

    override fun onStart() {
        super.onStart()
        // Logged on each start, so returning to this screen records another screen view.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_doctors_and_dentists))
    }
}
