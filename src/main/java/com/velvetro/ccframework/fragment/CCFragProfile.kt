/*
 * Shows a form for creating or editing one health profile (name, birth date, gender and a "set as
 * me" switch) and stores it in an SCEHealthProfileList. onCreateView binds the views and attaches
 * base listeners that only fill the working fields: mYear/mMonth/mDay, workingGender and the
 * hasEntered flags. onResume reloads the list from storage every time and uses healthProfileId and
 * the stored profile to choose new-profile mode or existing-profile mode. In existing mode,
 * addLiveListeners adds a second set of listeners that write each edit straight into healthProfile
 * and call setNewChanges(true), which enables the save button. Save either updates the held
 * profile or adds a new one with a generated id, saves the list and then calls onResume, so a new
 * profile switches to existing mode.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.util.CCNumberUtil

import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * Every view field is null until onCreateView binds it, and stays null if no host is attached, so
 * all view access uses safe calls.
 */
open class CCFragProfile : CCBaseFragment() {

    /**
     * Read from the host's app config in onCreateView; it is null when the config or its field is
     * absent.
     */
    protected var privacyPolicyUrl: String? = null
    /**
     * The cells container; it takes focus when the name editor fires an action, so the EditText
     * loses focus.
     */
    private var parent: LinearLayout? = null
    protected var nameEditLabel: TextView? = null
    protected var nameEdit: EditText? = null
    protected var nameGroup: RelativeLayout? = null
    protected var dateOfBirthGroup: RelativeLayout? = null
    protected var dateOfBirthLabel: TextView? = null
    protected var dateOfBirth: TextView? = null
    protected var calendarIcon: TextView? = null
    protected var maleBtn: TextView? = null
    protected var femaleBtn: TextView? = null
    protected var anyBtn: TextView? = null
    protected var setAsMe: Switch? = null
    protected var nameWarning: TextView? = null
    protected var dateOfBirthWarning: TextView? = null
    protected var genderWarning: TextView? = null
    protected var btnSave: LinearLayout? = null
    protected var btnSaveIcon: TextView? = null
    protected var btnPrivacyPolicy: LinearLayout? = null
    protected var btnPrivacyPolicyIcon: TextView? = null
    protected var btnCancel: LinearLayout? = null
    protected var btnCancelIcon: TextView? = null
    protected var btnRemoveProfile: LinearLayout? = null
    protected var btnRemoveProfileIcon: TextView? = null
    protected var sectionRowBtns: LinearLayout? = null
    protected var btnDoctorsDentists: RelativeLayout? = null
    protected var btnDoctorsDentistsDisclosure: TextView? = null
    protected var btnMedsAllergies: RelativeLayout? = null
    protected var btnMedsAllergiesDisclosure: TextView? = null
    protected var msgBottom: TextView? = null
    /**
     * True while an existing profile has edits that are not yet saved; setNewChanges keeps the
     * save button's enabled state in step with it.
     */
    private var newChanges: Boolean = false

    /**
     * Replaced with a freshly loaded list on every onResume, so lookups always reflect what is
     * stored, not earlier in-memory objects.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    /**
     * Working birth date that save passes to formatAndSetBirthdate; it starts as today and the
     * date picker opens on it.
     */
    protected var mYear: Int = 0
    /**
     * Zero-based month (0 is the first month), as Calendar.MONTH and DatePickerDialog use it;
     * getMonth indexes shortMonths with it.
     */
    protected var mMonth: Int = 0
    protected var strMonth: String? = null
    protected var mDay: Int = 0
    /**
     * Null means onResume shows an empty new-profile form; it is set by setHealthProfileId or by a
     * save.
     */
    internal var healthProfileId: String? = null
    /**
     * The profile being edited, assigned in onResume; once live listeners exist they change it
     * directly before any save.
     */
    internal var healthProfile: SCEHealthProfile? = null

    /**
     * Each composite first runs the selection handler registered in onCreateView; addLiveListeners
     * appends a second handler that copies workingGender into healthProfile, so the order of
     * registration matters.
     */
    internal var compositeListenerMale: CompositeOnClickListener? = null
    internal var compositeListenerFemale: CompositeOnClickListener? = null
    internal var compositeListenerAny: CompositeOnClickListener? = null
    /**
     * Set only by the date picker or by filling from a complete profile; the hint showing today
     * does not count as an entry.
     */
    protected var hasEnteredDateOfBirth: Boolean = false
    protected var hasEnteredGender: Boolean = false

    /**
     * Null until a gender button is chosen or a complete profile is filled in.
     */
    internal var workingGender: SCEHealthProfile.GenderType? = null

    // Set once addLiveListeners has run on this view, so a resume or save does not add them again.
    private var liveListenersAdded: Boolean = false

    internal var btnAlertDiscard: TextView? = null
    internal var btnAlertCancel: TextView? = null

    /**
     * Binds the views and attaches the base listeners; returns the inflated root unbound when
     * there is no host.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        super.onCreateView(layoutInflater, container, bundle)
        val root = layoutInflater.inflate(R.layout.ac_frag_profile, container, false)
        // Without a host nothing below runs, so every view field stays null and later safe calls
        // do nothing.
        val main = ccHost ?: return root
        title = main.getString(R.string.title_new_profile)
        privacyPolicyUrl = main.ccAppConfig?.privacy_policy_url
        // The nullable casts give null for a missing id, but a view of a different type still
        // throws ClassCastException.
        parent = root.findViewById<View>(R.id.cells) as LinearLayout?
        nameEdit = root.findViewById<View>(R.id.name_edit) as EditText?
        nameEditLabel = root.findViewById<View>(R.id.name_edit_label) as TextView?
        nameGroup = root.findViewById<View>(R.id.name) as RelativeLayout?
        dateOfBirthGroup = root.findViewById<View>(R.id.date_of_birth) as RelativeLayout?
        dateOfBirth = root.findViewById<View>(R.id.date_of_birth_edit) as TextView?
        dateOfBirthLabel = root.findViewById<View>(R.id.date_of_birth_label) as TextView?
        calendarIcon = root.findViewById<View>(R.id.icon_calendar) as TextView?
        maleBtn = root.findViewById<View>(R.id.male_button) as TextView?
        femaleBtn = root.findViewById<View>(R.id.female_button) as TextView?
        anyBtn = root.findViewById<View>(R.id.any_button) as TextView?
        setAsMe = root.findViewById<View>(R.id.set_primary_edit) as Switch?
        nameWarning = root.findViewById<View>(R.id.name_warning) as TextView?
        dateOfBirthWarning = root.findViewById<View>(R.id.date_of_birth_warning) as TextView?
        genderWarning = root.findViewById<View>(R.id.gender_warning) as TextView?
        btnSave = root.findViewById<View>(R.id.btn_save) as LinearLayout?
        btnSaveIcon = root.findViewById<View>(R.id.btn_save_icon) as TextView?
        btnPrivacyPolicy = root.findViewById<View>(R.id.btn_privacy_policy) as LinearLayout?
        btnPrivacyPolicyIcon = root.findViewById<View>(R.id.btn_privacy_policy_icon) as TextView?
        btnCancel = root.findViewById<View>(R.id.btn_cancel) as LinearLayout?
        btnCancelIcon = root.findViewById<View>(R.id.btn_cancel_icon) as TextView?
        btnRemoveProfile = root.findViewById<View>(R.id.btn_remove_profile) as LinearLayout?
        btnRemoveProfileIcon = root.findViewById<View>(R.id.btn_remove_profile_icon) as TextView?
        sectionRowBtns = root.findViewById<View>(R.id.section_row_buttons) as LinearLayout?
        btnDoctorsDentists = root.findViewById<View>(R.id.doctors_and_dentists) as RelativeLayout?
        btnDoctorsDentistsDisclosure = root.findViewById<View>(R.id.doctors_and_dentists_disclosure) as TextView?
        btnMedsAllergies = root.findViewById<View>(R.id.meds_and_allergies) as RelativeLayout?
        btnMedsAllergiesDisclosure = root.findViewById<View>(R.id.meds_and_allergies_disclosure) as TextView?
        msgBottom = root.findViewById<View>(R.id.msg_bottom) as TextView?
        nameGroup?.setOnClickListener {
            // Tapping anywhere in the name row focuses the editor and asks for the soft keyboard.
            this.focusNameField()
        }
        // The cursor is shown only while the field has focus.
        nameEdit?.onFocusChangeListener = CursorFocusChangeListener()
        // Any editor action moves focus to the container and hides the keyboard; returning false
        // leaves the system's default handling of the action in place.
        nameEdit?.setOnEditorActionListener(
            fun(
                @Suppress("UNUSED_PARAMETER")
                textView: TextView?, @Suppress("UNUSED_PARAMETER")
                actionId: Int, @Suppress("UNUSED_PARAMETER")
                keyEvent: KeyEvent?
            ): Boolean {
                parent?.requestFocus()
                hideKeyboard(nameEdit)
                return false
            }
        )

        //Calendar
        calendarIcon?.typeface = main.typefaceManager?.getTypefaceSafe("fontawesome")
        calendarIcon?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-calendar")

        // Today's date seeds both the hint and the picker's initial values.
        val cal = Calendar.getInstance()
        mYear = cal.get(Calendar.YEAR)
        mMonth = cal.get(Calendar.MONTH)
        strMonth = getMonth(mMonth)
        mDay = cal.get(Calendar.DAY_OF_MONTH)
        // The hint reads "<short month> <day>, <year>", the same format the picker writes into the
        // field.
        dateOfBirth?.hint = strMonth + " " + mDay + ", " + mYear
        // This base listener only stores the working date; addLiveListeners later replaces it with
        // one that also writes to healthProfile.
        dateOfBirthGroup?.setOnClickListener {
            // The dialog opens on the last chosen date, or on today if nothing has been chosen
            // yet.
            val datePickerDialog = DatePickerDialog(
                main,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    dateOfBirth?.text = getMonth(monthOfYear) + " " + dayOfMonth + ", " + year
                    mMonth = monthOfYear
                    mDay = dayOfMonth
                    mYear = year
                    hasEnteredDateOfBirth = true
                }, mYear, mMonth, mDay
            )
            // Capping at the current time keeps the birth date from being set in the future.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        //gender
        liveListenersAdded = false
        // New composites are built each time the view is created, so live handlers from an older
        // view are dropped; this is why liveListenersAdded is reset just above.
        compositeListenerMale = CompositeOnClickListener()
        compositeListenerMale?.registerListener(View.OnClickListener {
            this.segmentedSelectMale()
        })

        // The selection handler sets workingGender and hasEnteredGender; in existing mode a second
        // handler then copies the value into healthProfile.
        maleBtn?.setOnClickListener(compositeListenerMale)

        compositeListenerFemale = CompositeOnClickListener()
        compositeListenerFemale?.registerListener(View.OnClickListener {
            this.segmentedSelectFemale()
        })

        femaleBtn?.setOnClickListener(compositeListenerFemale)

        compositeListenerAny = CompositeOnClickListener()
        compositeListenerAny?.registerListener(View.OnClickListener {
            this.segmentedSelectAny()
        })

        anyBtn?.setOnClickListener(compositeListenerAny)

        //save button
        btnSaveIcon?.typeface = main.typefaceManager?.getTypefaceSafe("fontawesome")
        btnSaveIcon?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")
        // Save runs only when all three fields are filled in; otherwise each field's warning is
        // shown or hidden on its own.
        btnSave?.setOnClickListener({
            if (hasEnteredName() && hasEnteredDateOfBirth() && hasEnteredGender()) {

                // A held profile means editing, and this includes a stored incomplete profile that
                // onResume kept; otherwise a new profile is created.
                if (healthProfile != null) {
                    // Copying the mutable property into a local value lets the compiler treat it
                    // as non-null for the rest of the block.
                    val healthProfile = healthProfile ?: return@setOnClickListener
                    firebaseEvent(
                        "update_profile",
                        "field" to main.getString(R.string.analytics_event_value_name_gender_birthdate)
                    )
                    // The name is read here too: a stored incomplete profile opens without the
                    // text watcher from addLiveListeners.
                    healthProfile.name = nameEdit?.text.toString()
                    // mMonth is passed zero-based, exactly as the picker delivered it.
                    healthProfile.formatAndSetBirthdate(mYear, mMonth, mDay)
                    healthProfile.isSelf = setAsMe?.isChecked ?: false
                    healthProfile.gender = workingGender
                    // Marking the profile complete makes onResume open it in existing mode from
                    // now on.
                    healthProfile.isComplete = true
                    // Keeping the id lets the onResume call below look the profile up again.
                    healthProfileId = healthProfile.id
                    healthProfileList?.updateHealthProfile(healthProfile)
                    // The save button stays disabled until the next live edit.
                    setNewChanges(false)
                    Toast.makeText(
                        main,
                        main.getString(R.string.toast_profile_updated),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    firebaseEvent(
                        "create_profile",
                        "from_module" to main.getString(R.string.analytics_event_value_profiles)
                    )
                    val newProfile = SCEHealthProfile()
                    // healthProfileId is set right away, so the onResume below finds the new
                    // profile by this id.
                    newProfile.id = CCNumberUtil.generateId()
                    healthProfileId = newProfile.id
                    newProfile.name = nameEdit?.text.toString()
                    newProfile.formatAndSetBirthdate(mYear, mMonth, mDay)
                    newProfile.isSelf = setAsMe?.isChecked ?: false
                    newProfile.gender = workingGender
                    newProfile.isComplete = true
                    // healthProfile is not set here; the onResume call below assigns it from the
                    // reloaded list.
                    healthProfileList?.addHealthProfile(newProfile)
                    setNewChanges(false)
                }
                // Both branches share this one write to storage.
                healthProfileList?.save(main)
                // Calling onResume reloads the list; with healthProfileId now set and the stored
                // profile complete, the form switches to existing mode and adds the live
                // listeners.
                onResume()

            } else {

                // For example, with a name and date but no gender, only the gender warning becomes
                // visible and the other two are hidden.
                if (!hasEnteredName()) {
                    nameWarning?.visibility = View.VISIBLE
                } else {
                    nameWarning?.visibility = View.GONE
                }

                if (!hasEnteredDateOfBirth()) {
                    dateOfBirthWarning?.visibility = View.VISIBLE
                } else {
                    dateOfBirthWarning?.visibility = View.GONE
                }

                if (!hasEnteredGender()) {
                    genderWarning?.visibility = View.VISIBLE
                } else {
                    genderWarning?.visibility = View.GONE
                }

            }
        })

        //Privacy Policy

        btnPrivacyPolicyIcon?.typeface = main.typefaceManager?.getTypefaceSafe("fontawesome")
        btnPrivacyPolicyIcon?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")
        btnPrivacyPolicy?.setOnClickListener(PrivacyPolicyClickListener(main, this, root))

        //cancel button
        btnCancelIcon?.typeface = main.typefaceManager?.getTypefaceSafe("fontawesome")
        btnCancelIcon?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")
        btnCancel?.setOnClickListener(CancelProfileClickListener(main))

        //Remove Profile
        btnRemoveProfileIcon?.typeface = main.typefaceManager?.getTypefaceSafe("fontawesome")
        btnRemoveProfileIcon?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-times")
        // Removal asks for confirmation first; only the positive button changes anything.
        btnRemoveProfile?.setOnClickListener({
            MaterialDialog(main).show {
                title(R.string.alert_remove_confirm_profile_title)
                message(R.string.alert_remove_confirm_profile_message)
                // When a profile and list are held, the profile is removed, the list is saved, and
                // the screen is left through the host's back handling.
                positiveButton(R.string.alert_btn_remove, click = {
                    firebaseEvent("remove_profile")
                    val profile = healthProfile
                    if (profile == null || healthProfileList == null)
                        return@positiveButton
                    healthProfileList?.removeHealthProfile(profile)
                    healthProfileList?.save(main)
                    main.onBackPressed()
                })
                // Cancel runs no code of its own.
                negativeButton(R.string.alert_btn_cancel, click = {

                })
            }
        })

        //Doctors and Dentists
        btnDoctorsDentistsDisclosure?.typeface =
            main.typefaceManager?.getTypefaceSafe("fontawesome")
        btnDoctorsDentistsDisclosure?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        // The listener gets the host, this fragment and the root view.
        btnDoctorsDentists?.setOnClickListener(DoctorsAndDentistsClickListener(main, this, root))

        //Meds and Allergies
        btnMedsAllergiesDisclosure?.typeface =
            main.typefaceManager?.getTypefaceSafe("fontawesome")
        btnMedsAllergiesDisclosure?.text = main.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        btnMedsAllergies?.setOnClickListener(MedsAllergiesClickListener(main, this, root))

        // This base handler only hides the keyboard; addLiveListeners replaces it with one that
        // also stores isSelf and marks changes.
        setAsMe?.setOnCheckedChangeListener(fun(
            @Suppress("UNUSED_PARAMETER")
            compoundButton: CompoundButton?,
            @Suppress("UNUSED_PARAMETER")
            isChecked: Boolean
        ) {
            hideKeyboard(nameEdit)
        })

        return root
    }

    /**
     * Indexes the default locale's short month names with a zero-based month; an index outside the
     * array throws.
     */
    fun getMonth(month: Int): String {
        return DateFormatSymbols().shortMonths[month]
    }

    //data stuff
    protected fun fillFieldsWithProfileData(profile: SCEHealthProfile) {
        nameEdit?.setText(profile.name)
        if (profile.isComplete) {
            setAsMe?.isChecked = profile.isSelf
            // A null gender is shown as ANY; either way segmentedSelect sets hasEnteredGender.
            segmentedSelect(profile.gender ?: SCEHealthProfile.GenderType.ANY)
            dateOfBirth?.text =
                getMonth(profile.month) + " " + profile.day + ", " + profile.year
            // Copying the stored date into the working fields makes the picker open on it and
            // makes save write it back unchanged.
            mYear = profile.year
            mDay = profile.day
            mMonth = profile.month
            hasEnteredDateOfBirth = true
        }
    }

    protected fun focusNameField() {
        nameEdit?.requestFocus()
        showKeyboard()
    }

    /**
     * Values other than the three handled leave the buttons and workingGender as they are.
     */
    protected fun segmentedSelect(gender: SCEHealthProfile.GenderType) {
        when (gender) {
            SCEHealthProfile.GenderType.MALE -> segmentedSelectMale()
            SCEHealthProfile.GenderType.FEMALE -> segmentedSelectFemale()
            SCEHealthProfile.GenderType.ANY -> segmentedSelectAny()
            else -> return
        }
    }

    /**
     * Marks one button selected and recolours all three (contrast colour for the chosen one,
     * primary for the rest); colours change only when a host is attached.
     */
    protected fun segmentedSelectMale() {
        hideKeyboard(nameEdit)
        maleBtn?.isSelected = true
        femaleBtn?.isSelected = false
        anyBtn?.isSelected = false
        ccHost?.let { main ->
            maleBtn?.setTextColor(main.resources.getColor(R.color.primaryContrast))
            femaleBtn?.setTextColor(main.resources.getColor(R.color.primary))
            anyBtn?.setTextColor(main.resources.getColor(R.color.primary))
        }
        // This also runs when a profile is filled in, so a loaded gender counts as entered.
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.MALE

    }

    protected fun segmentedSelectFemale() {
        hideKeyboard(nameEdit)
        femaleBtn?.isSelected = true
        maleBtn?.isSelected = false
        anyBtn?.isSelected = false
        ccHost?.let { main ->
            femaleBtn?.setTextColor(main.resources.getColor(R.color.primaryContrast))
            maleBtn?.setTextColor(main.resources.getColor(R.color.primary))
            anyBtn?.setTextColor(main.resources.getColor(R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.FEMALE

    }

    protected fun segmentedSelectAny() {
        hideKeyboard(nameEdit)
        anyBtn?.isSelected = true
        maleBtn?.isSelected = false
        femaleBtn?.isSelected = false
        ccHost?.let { main ->
            anyBtn?.setTextColor(main.resources.getColor(R.color.primaryContrast))
            maleBtn?.setTextColor(main.resources.getColor(R.color.primary))
            femaleBtn?.setTextColor(main.resources.getColor(R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.ANY

    }

    /**
     * Focus is cleared even without a host; with a null view the window token is null.
     */
    protected fun hideKeyboard(v: View?) {
        v?.clearFocus()
        val main = ccHost ?: return
        val imm = main.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
        imm?.hideSoftInputFromWindow(v?.windowToken, 0)
    }

    /**
     * Asks the input method to show the keyboard for the name field; nothing happens without a
     * host.
     */
    protected fun showKeyboard() {
        val main = ccHost ?: return
        val imm = main.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
        imm?.showSoftInput(nameEdit, 0)
    }

    /**
     * New mode hides removal, the linked sections and the bottom message, and shows cancel.
     */
    fun showViewsForNewProfile() {
        btnRemoveProfile?.visibility = View.GONE
        sectionRowBtns?.visibility = View.GONE
        msgBottom?.visibility = View.GONE
        btnCancel?.visibility = View.VISIBLE
    }

    /**
     * Existing mode shows removal, the sections and the bottom message, hides cancel and the
     * warnings, sets the title, and disables save until an edit.
     */
    fun showViewsForExistingProfile() {
        btnRemoveProfile?.visibility = View.VISIBLE
        sectionRowBtns?.visibility = View.VISIBLE
        msgBottom?.visibility = View.VISIBLE
        btnCancel?.visibility = View.GONE
        hideAllWarningLabels()
        ccHost?.let { main ->
            main.setTitle(main.getString(R.string.title_health_profile))
        }
        setNewChanges(false)
    }

    /**
     * Adds the listeners that write edits into healthProfile; the flag keeps repeated resumes and
     * saves from registering them twice on the same composites.
     */
    protected fun addLiveListeners() {
        if (liveListenersAdded) return
        liveListenersAdded = true
        nameEdit?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                charSequence: CharSequence,
                @Suppress("UNUSED_PARAMETER")
                start: Int,
                @Suppress("UNUSED_PARAMETER")
                before: Int,
                @Suppress("UNUSED_PARAMETER")
                count: Int
            ) {
                // Only non-blank text is copied; clearing the field leaves the last non-blank name
                // in healthProfile and does not change the button state.
                if (hasEnteredName()) {
                    healthProfile?.name = charSequence.toString()
                    setNewChanges(true)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // This replaces the base date listener set in onCreateView rather than adding a second
        // one.
        ccHost?.let { main ->
            dateOfBirthGroup?.setOnClickListener({
                val datePickerDialog = DatePickerDialog(
                    main,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        dateOfBirth?.text = getMonth(monthOfYear) + " " + dayOfMonth + ", " + year
                        mMonth = monthOfYear
                        mDay = dayOfMonth
                        mYear = year
                        hasEnteredDateOfBirth = true
                        // The held profile gets the new date immediately, before any save.
                        healthProfile?.formatAndSetBirthdate(mYear, mMonth, mDay)
                        setNewChanges(true)
                    }, mYear, mMonth, mDay
                )
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
                datePickerDialog.show()
            })
        }

        // Registered after the selection handler, so workingGender already holds the newly clicked
        // value when it is copied.
        compositeListenerMale?.registerListener(View.OnClickListener {
            healthProfile?.gender = workingGender
            setNewChanges(true)
        })
        compositeListenerFemale?.registerListener(View.OnClickListener {
            healthProfile?.gender = workingGender
            setNewChanges(true)
        })
        compositeListenerAny?.registerListener(View.OnClickListener {
            healthProfile?.gender = workingGender
            setNewChanges(true)
        })

        // This replaces the base switch listener, so the keyboard is still hidden as before.
        setAsMe?.setOnCheckedChangeListener(fun(
            @Suppress("UNUSED_PARAMETER")
            compoundButton: CompoundButton?,
            isChecked: Boolean
        ) {
            hideKeyboard(nameEdit)
            healthProfile?.isSelf = isChecked
            setNewChanges(true)
        })
    }

    /**
     * True when the text has at least one character other than a space: "   " gives false, " a"
     * gives true, and a tab counts as entered.
     */
    protected fun hasEnteredName(): Boolean {
        if (nameEdit?.text == null || (nameEdit?.text?.length ?: 0) == 0)
            return false
        val name = nameEdit?.text.toString()
        val charArray = name.toCharArray()
        for (cha in charArray) {
            if (cha != ' ') {
                return true
            }
        }
        return false
    }

    protected fun hasEnteredDateOfBirth(): Boolean {
        return hasEnteredDateOfBirth
    }

    protected fun hasEnteredGender(): Boolean {
        return hasEnteredGender
    }

    protected fun hideAllWarningLabels() {
        nameWarning?.visibility = View.GONE
        dateOfBirthWarning?.visibility = View.GONE
        genderWarning?.visibility = View.GONE
    }

    /**
     * Must be called before onResume for the form to open that profile rather than a blank one.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    /**
     * While paused, the left nav action is a plain back press; onResume installs its own action
     * again.
     */
    override fun onPause() {
        super.onPause()
        val main = ccHost ?: return
        main.setLeftNavAction(object : ACNavBarAction() {
            override fun onAction() {
                ccHost?.onBackPressed()
            }
        })
    }

    /**
     * Reloads the stored list and chooses the form's mode and contents; both save and the
     * lifecycle run this.
     */
    override fun onResume() {
        super.onResume()
        val main = ccHost ?: return

        healthProfileList = SCEHealthProfileList()
        healthProfileList?.load(main)

        if (healthProfileId == null) {
            Log.i("CCFragProfile", "healthProfileId == null, setting as new")
            showViewsForNewProfile()
            firebaseScreenView(main.getString(R.string.analytics_screen_create_profile))
        } else {
            firebaseScreenView(main.getString(R.string.analytics_screen_health_profile))
            // The held instance is reused only when isExactMatch reports it matches the stored
            // copy; otherwise it is replaced below.
            val hpForComparing = healthProfile
            val hpForFetching = healthProfileList?.getHealthProfile(healthProfileId)
            if (hpForFetching != null && hpForComparing != null && hpForComparing.isExactMatch(
                    hpForFetching
                )
            ) {

                msgBottom?.text = main.getFlexibleString(R.array.with_context_store_doctors, hpForComparing)

                showViewsForExistingProfile()
                fillFieldsWithProfileData(hpForComparing)
                addLiveListeners()
                // On a later resume the live listeners already exist, so filling the fields fires
                // them and sets changes to true; this resets the flag.
                setNewChanges(false)
            } else {

                // This branch runs on the first resume for an id, or whenever the held profile
                // differs from storage, which drops any edits not yet saved.
                val profile: SCEHealthProfile? = healthProfileList?.getHealthProfile(healthProfileId)
                if (profile != null && profile.isComplete) {
                    Log.i(
                        "CCFragProfile",
                        "healthProfileId != null and isComplete == true, setting as existing"
                    )

                    msgBottom?.text =
                        main.getFlexibleString(R.array.with_context_store_doctors, profile)

                    showViewsForExistingProfile()
                    fillFieldsWithProfileData(profile)
                    addLiveListeners()
                    // Reset for the same reason as above: filling after the listeners exist marks
                    // changes.
                    setNewChanges(false)
                } else {
                    Log.i(
                        "CCFragProfile",
                        "healthProfileId != null and isComplete == false, setting as new"
                    )
                    // An incomplete or unknown profile is edited as new without live listeners, so
                    // save reads the form directly; when the id is not found, save creates a fresh
                    // profile with a new id.
                    showViewsForNewProfile()
                    if (profile != null) {
                        fillFieldsWithProfileData(profile)
                    }
                }
                // Becomes null when the id is not in the list, which sends the next save down the
                // create branch.
                healthProfile = profile
            }
        }

        // Set last so it replaces the plain back action installed by onPause.
        main.setLeftNavAction(ResumeNavAction(main, this))
    }

    protected inner class CursorFocusChangeListener : View.OnFocusChangeListener {

        /**
         * Only EditText views are affected; a focused field shows its cursor and an unfocused one
         * hides it.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }

    /**
     * An alpha of 128 out of 255 shows the background at about half opacity, and the button stops
     * taking clicks.
     */
    private fun disableSaveBtn() {
        btnSave?.background?.alpha = 128
        btnSave?.isClickable = false
    }

    private fun enableSaveBtn() {
        btnSave?.background?.alpha = 255
        btnSave?.isClickable = true
    }

    /**
     * Reports the unsaved-edits flag and logs each read.
     */
    fun areNewChanges(): Boolean {
        Log.i("CCFragProfile", "areNewChanges(): " + this.newChanges)
        return this.newChanges
    }

    /**
     * The button state is applied on every call, even when the flag does not change.
     */
    fun setNewChanges(newChanges: Boolean) {
        Log.i("CCFragProfile", "setNewChanges: " + newChanges)
        if (newChanges) {
            enableSaveBtn()
        } else {
            disableSaveBtn()
        }
        this.newChanges = newChanges
    }

    /**
     * Asks before leaving: discard runs the given action and cancel does nothing; without a host
     * no dialog appears and the action does not run.
     */
    internal fun warnInsteadOfLeaving(action: ACNavBarAction) {
        hideKeyboard(nameEdit)
        val main = ccHost ?: return
        MaterialDialog(main).show {
            title(R.string.alert_discard_title)
            positiveButton(R.string.alert_btn_discard, click = {
                action.onAction()
            })
            negativeButton(R.string.alert_btn_cancel, click = {

            })
        }
    }

    // Forwards a click to every registered listener in registration order.
    inner class CompositeOnClickListener : View.OnClickListener {

        /**
         * Duplicates are kept, so a listener registered twice runs twice per click.
         */
        private val registeredListeners = ArrayList<View.OnClickListener>()

        fun registerListener(listener: View.OnClickListener) {
            registeredListeners.add(listener)
        }

        /**
         * Runs every listener in the order it was registered.
         */
        override fun onClick(v: View) {
            for (listener in registeredListeners) {
                listener.onClick(v)
            }
        }
    }

    companion object {
        private const val TAG: String = "CCFragProfile"
    }

}
