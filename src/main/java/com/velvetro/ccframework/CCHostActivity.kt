/*
 * Hosts the app's main screen flow on top of ACHostActivity, loading bundled app and locale JSON,
 * the content providers, the auth client and the API orchestrator once in onCreate, then choosing
 * which root fragment and overlays to show from flags kept in one private SharedPreferences file.
 * Other screens reach it for shared state, such as the symptom encounter, the pharmacy and the nav
 * menu, and for right nav bar setups that swap the icon and the tap action together. Contact
 * picking, location reads and adding a facility to contacts go through the PermissionsDispatcher
 * generated class, which calls the annotated methods once permission is settled. Results come back
 * through listener interfaces, and contact picks travel through onActivityResult first.
 */
package com.velvetro.ccframework

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.os.ConfigurationCompat
import androidx.loader.content.CursorLoader

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.action.CCShowSelectedContactAction
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.apiclient.CCAPIOrchestrator
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.ccapi.model.data.AppLocalesShipped
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataAppConfig
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataLanguage
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragWebView
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragInitialDisclaimer
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingFragment
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomStatusOverlay
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMedDataSource
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIPersonDataSource
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy
import com.velvetro.ccframework.util.CCLocalizationHelper
import com.velvetro.ccframework.util.CCNumberUtil
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.cfframework.model.CFFacility

import java.util.Random

import org.json.JSONObject

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
abstract class CCHostActivity : ACHostActivity() {

    /**
     * Handle on the SHARED_PREFS_NAME file, set at the start of onCreate; the other methods open
     * the same file again through getSharedPreferences, so both paths see the same keys.
     */
    private var acPrefs: SharedPreferences? = null

    /**
     * Set in onCreate from the API content provider and stays null until then; outside code can
     * only read it.
     */
    var ccAppConfig: CCAPIDataAppConfig? = null
        private set

    /**
     * Locale picked by getBestfitLocale during onCreate; null when no app.json could be read or no
     * locale matched, and in that case the API provider gets an empty locale string.
     */
    var workingAppLocale: AppLocale? = null
        private set

    /**
     * Parsed from locales_shipped.json; it must be loaded before getBestfitLocale runs, since that
     * method reads its supported_locales.
     */
    private var shippedLocales: AppLocalesShipped? = null

    /**
     * Created in onCreate with the working locale, or with an AppLocale built from an empty
     * JSONObject when none was found.
     */
    var scContentProvider: SCContentProvider? = null
        protected set

    /**
     * Built when the activity object is created, before onCreate, so it exists even when no locale
     * could be chosen; clearEncounter resets its summary without replacing the object.
     */
    var encounter = SCEEncounter(this)

    /**
     * Reads API data for the working locale: version record, app config, menus and onboarding
     * groups all come from here in onCreate.
     */
    var apiContentProvider: CCAPIContentProvider? = null
        private set

    /**
     * Built only when both the auth client and app.json are present; otherwise it stays null and
     * the per-launch requestUpdate call does nothing.
     */
    var apiOrchestrator: CCAPIOrchestrator? = null
        private set

    var acAuthClient: ACAuthClient? = null
        private set

    var ccPrefsHelper: CCPrefsHelper? = null
        private set

    /**
     * Menu whose id comes from the current API version record's nav_menu field.
     */
    var navMenu: CCAPIMenu? = null
        private set

    /**
     * True only when app.json has age_range equal to "p"; picks the Peds variants of the
     * onboarding file names.
     */
    var isPeds: Boolean = false
        private set

    /**
     * Mirrors the "hasRunMedImport" preference so the import runs once per install.
     */
    private var hasRunMedImport: Boolean = false

    /**
     * Shared between onCreate and setRightNavToTutorial, so the tutorial button can tell whether
     * an onboarding overlay is already attached.
     */
    internal var onboardingFragment: CCAppOnboardingFragment? = null

    /**
     * Onboarding group shown once for a new API version; set only when its group id has not been
     * flagged as seen in prefs.
     */
    var updateOnboard: CCAPIDataOnboardGroup? = null
        private set
    /**
     * Parsed app.json; null if the asset could not be read, which also leaves the working locale
     * null and blocks the orchestrator.
     */
    private var ccApp: CCAPIDataApp? = null

    /**
     * Returns the cached API version status, or "EMPTY" when none was stored yet or when onCreate
     * cleared it after a locale change.
     */
    fun getVerFlag(): String? {
        val sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE)
        return sharedPrefs.getString("CCAPIVer", "EMPTY")
    }

    // compares the build type of this module
    fun isPrevBuild(): Boolean {
        return BuildConfig.BUILD_TYPE == "prev_prod"
                || BuildConfig.BUILD_TYPE == "prev_stage"
    }

    /**
     * Used in onCreate to warn with a toast when the local API data is not the published version.
     */
    fun isPubBuild(): Boolean {
        return BuildConfig.BUILD_TYPE == "pub_prod"
                || BuildConfig.BUILD_TYPE == "pub_stage"
    }

    /**
     * Buckets for the screen's height-to-width ratio, computed by deviceAspectRatio.
     */
    enum class CCAspectRatio {
        SHORT, LONG, XLONG
    }

    // height to width ratio of the full display
    val deviceAspectRatio: CCAspectRatio
        get() = try {
            val metrics = displayMetrics

            val deviceHeight = metrics.heightPixels.toDouble()
            val deviceWidth = metrics.widthPixels.toDouble()

            // Height over width of the whole display, for example 2400/1080 ≈ 2.22 gives XLONG,
            // 1920/1080 ≈ 1.78 gives LONG, and 1280/800 = 1.6 also gives LONG because only values
            // strictly below 1.6 count as SHORT.
            val ratio = deviceHeight / deviceWidth

            if (ratio < 1.6) {
                CCAspectRatio.SHORT
            } else if (ratio > 1.8777777777777778) {
                CCAspectRatio.XLONG
            } else {
                CCAspectRatio.LONG
            }
        } catch (e: Exception) {
            // Any failure reading the display falls back to LONG, so callers always get a value.
            e.printStackTrace()
            CCAspectRatio.LONG
        }

    /**
     * getRealMetrics reports the full physical display size, including system bars, not only the
     * app window.
     */
    private val displayMetrics: DisplayMetrics
        get() {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(metrics)
            return metrics
        }

    /**
     * Returns the asset name for the symptom module onboarding, choosing the Peds file when isPeds
     * is true.
     */
    fun getSmOnboardingFilename(): String {
        return if (isPeds) {
            "symptomModuleOnboardingPeds.json"
        } else {
            "symptomModuleOnboardingFullAge.json"
        }

    }

    /**
     * Same switch as getSmOnboardingFilename, for the symptom checker onboarding JSON.
     */
    fun getScOnboardingFilename(): String {
        return if (isPeds) {
            "symptomCheckerOnboardingPeds.json"
        } else {
            "symptomCheckerOnboardingFullAge.json"
        }
    }

    /**
     * Loads the stored pharmacy on each read; a blank name is treated as no pharmacy saved, which
     * is the state deletePharmacy writes.
     */
    val pharmacy: SCEPharmacy?
        get() {
            return SCEPharmacy().apply {
                this.load(this@CCHostActivity)
                if (this.name.length == 0) {
                    // apply is inline, so this return leaves the property getter itself and yields
                    // null instead of the half-loaded object.
                    return null
                }
            }
        }

    /**
     * Order matters here: prefs and the med import come first, then app.json and the shipped
     * locales (the locale choice needs both), then the providers that need the locale, then the
     * cached version checks, and only then the fragments that read those results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        acPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        ccPrefsHelper = CCPrefsHelper(this)
        // A missing prefs handle counts as "not yet imported", so the import runs.
        hasRunMedImport = acPrefs?.getBoolean("hasRunMedImport", false) ?: false

        if (!hasRunMedImport) {
            runMedImport()
        }

        //setting up auth client
        acAuthClient = ACAuthClient(this, appDef.client_id ?: "0", "ac_env.json")

        // Both assets are read from the "cc" asset folder; a failed read leaves the value null
        // rather than throwing here.
        ccApp = getFileJSON(this, "cc", "app.json")?.let { CCAPIDataApp(it) }
        shippedLocales = getFileJSON(this, "cc", "locales_shipped.json")?.let { AppLocalesShipped(it) }
        workingAppLocale = ccApp?.let { getBestfitLocale(it) }
        // Comparing with "p" on the left keeps this false when ccApp or age_range is null.
        isPeds = "p" == ccApp?.age_range

        apiContentProvider = CCAPIContentProvider(workingAppLocale?.ccapi_locale ?: "", this@CCHostActivity)

        val apiVer = apiContentProvider?.getApiVer()
        // Reads the API version once just for this check; a null version also fails the comparison
        // and shows the toast.
        if (isPubBuild() && CCAPIDataLanguage.VER_PUB != apiVer?.status) {
            Toast.makeText(this, "Pub build local version mismatch", Toast.LENGTH_LONG).show()
        }


        scContentProvider = SCContentProvider(workingAppLocale ?: AppLocale(JSONObject()), this)


        // parsing & caching CCAPI
        val currentLocale = (workingAppLocale?.getCc_locale())?.displayName ?: FALLBACK_LOCALE
        // Falls back to currentLocale when nothing is stored, so the very first launch never
        // counts as a locale change.
        val lastLocale = acPrefs?.getString("CCLastLocale", currentLocale)
        var prefsEditor: SharedPreferences.Editor? = null
        if (acPrefs != null) {
            prefsEditor = acPrefs!!.edit()
        }

        // A changed locale marks the cached version as "EMPTY", which forces the block below to
        // store the status of the new locale's API data.
        if (currentLocale != lastLocale) {
            if (prefsEditor != null) {
                prefsEditor.putString("CCAPIVer", "EMPTY")
            }
        }
        if (prefsEditor != null) {
            prefsEditor.putString("CCLastLocale", currentLocale)
        }
        prefsEditor?.apply()

        // Reads back the value applied just above; apply updates the in-memory prefs at once, so
        // the "EMPTY" written for a locale change is already visible here.
        if (acPrefs?.getString("CCAPIVer", "EMPTY") == "EMPTY") {
            var prefsEditor: SharedPreferences.Editor? = null
            if (acPrefs != null) {
                prefsEditor = acPrefs!!.edit()
            }
            val apiState = (apiContentProvider?.getApiVer())?.status
            if (prefsEditor != null) {
                prefsEditor.putString("CCAPIVer", apiState)
            }
            prefsEditor?.apply()
        }



        // getting remaining props
        ccAppConfig = apiContentProvider?.getApiAppConfig()
        val currentApiVer = apiContentProvider?.getApiVer()
        val navMenuId = currentApiVer?.nav_menu
        // A null navMenuId is passed through unchanged to getApiMenu.
        navMenu = apiContentProvider?.getApiMenu(navMenuId)
        // The !! are safe only because both values are checked just above and are not reassigned
        // between the check and the call.
        if (acAuthClient != null && ccApp != null) {
            apiOrchestrator = CCAPIOrchestrator(acAuthClient!!, this, ccApp!!)
        }

        // update onboard workflow
        val updateGroupId = currentApiVer?.update_onboard_group
        // Zero and null both mean the current version has no update onboarding.
        if (updateGroupId != null && updateGroupId != 0) {
            if (acPrefs?.getBoolean("updOnb$updateGroupId", false) != true) {
                updateOnboard = apiContentProvider?.getApiAppOnboarding(updateGroupId)
                // The seen flag is written as soon as the group is loaded, before anything is
                // shown, so the group appears at most once even if this launch is cut short; for
                // example group 7 is keyed as "updOnb7".
                val prefsEditor = acPrefs?.edit()
                prefsEditor?.putBoolean("updOnb$updateGroupId", true)
                prefsEditor?.apply()
            }
        }

        // EACH LAUNCH Stuffs:
        apiOrchestrator?.requestUpdate()

        // show 'initial frag' each launch once the disclaimer is accepted
        if (hasAcceptedDisclaimer()) {
            showInitialFragment()
            // The update onboarding only appears once the disclaimer has been accepted; a user
            // still on the disclaimer never sees it, although its flag was already set above.
            if (updateOnboard != null) {
                val onboardingFragment = CCAppOnboardingFragment()
                this.onboardingFragment = onboardingFragment
                onboardingFragment.onboardGroup = updateOnboard
                onboardingFragment.isVersionSpecific = true
                showFragmentOverlay(onboardingFragment)
            }
        } else {
            // Until the disclaimer is accepted the root is the disclaimer screen instead of the
            // initial fragment; omit_initial_disclaimer equal to "true" (any case) picks the
            // "disclaimer" template, and any other value or no config picks "initial-disclaimer".
            val disclaimerFragment = CCFragInitialDisclaimer()
            val sva = ACShowViewAction(this@CCHostActivity)
            val omitInitialDisclaimer = apiContentProvider?.getApiAppConfig()?.omit_initial_disclaimer ?: "false"
            if (omitInitialDisclaimer.equals("true", ignoreCase = true)) {
                sva.template = "disclaimer"
            } else {
                sva.template = "initial-disclaimer"
            }
            sva.title = "Disclaimer"
            disclaimerFragment.showViewAction = sva

            showFragmentRoot(disclaimerFragment)
        }

        // FIRST Launch Stuffs:  show 'Onboard Moments' modal overlay
        if (isFirstLaunch) {
            // The first-launch onboarding is an overlay on whichever root was shown above, and it
            // replaces any update onboarding fragment kept in onboardingFragment.
            val onboardingFragment = CCAppOnboardingFragment()
            this.onboardingFragment = onboardingFragment
            onboardingFragment.onboardGroup = apiContentProvider?.getApiAppOnboarding(apiContentProvider?.getApiVer()?.onboard_group)
            showFragmentOverlay(onboardingFragment)
        }
    }

    /**
     * Default root once the disclaimer is accepted; subclasses override it to show another root.
     */
    open fun showInitialFragment() {
        showFragmentRoot(CCFragTileMenu())
    }

    /**
     * Writes the change to the shipped locales and saves them; workingAppLocale itself is not
     * reassigned here.
     */
    fun saveWorkingLocale(updatedLocale: AppLocale) {
        shippedLocales?.updateLocale(updatedLocale)
        shippedLocales?.save(this)
    }

    /**
     * Walks every app language against every shipped locale, keeping the best tier found; system
     * locale comes from the first entry of the configuration's locale list.
     */
    fun getBestfitLocale(currentApp: CCAPIDataApp): AppLocale? {
        val systemLocale = ConfigurationCompat.getLocales(resources.configuration)[0]
        // best possible: system language & country match both an app language and a shipped locale
        // 2nd best: system language & country match an app language, the shipped locale only matches the language
        // 3rd tier: system language matches an app language and a shipped locale, the app country differs
        // 4th: else, pick the first locale in the bundle

        val appLocales = currentApp.languages
        val supportedLocales = shippedLocales?.supported_locales

        var bestFitLocale: AppLocale? = null
        var languageFitLocale: AppLocale? = null

        try {
            for (appLocale in appLocales) {
                if (supportedLocales != null) {
                    for (shippedLocale in supportedLocales) {
                        // Both the app language and the shipped locale must share the system
                        // language, or the pair is skipped entirely.
                        if (systemLocale.language == appLocale.getLocale().language && systemLocale.language == shippedLocale.getCc_locale().language) {
                            if (systemLocale.country == appLocale.getLocale().country) {
                                if (systemLocale.country == shippedLocale.getCc_locale().country) {
                                    // Exact match: with system en-US, app language en-US and
                                    // shipped en-US, this returns at once without looking further.
                                    return shippedLocale // bestfit
                                } else {
                                    // System en-US, app language en-US, shipped en-GB lands here;
                                    // a later pair in the same tier overwrites it, so the last
                                    // match wins.
                                    bestFitLocale = shippedLocale
                                }
                            } else {
                                // System en-US with app language en-GB lands here, whatever the
                                // shipped country; also last match wins.
                                languageFitLocale = shippedLocale
                            }
                        }
                    }
                }
            }
            if (bestFitLocale != null) return bestFitLocale
            if (languageFitLocale != null) return languageFitLocale
            // With no match this takes the first shipped locale; it is null when no shipped list
            // was loaded, and an empty list throws into the catch below.
            return supportedLocales?.get(0)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }


    }

    /**
     * Blocking dialog that recreates the activity so onCreate reloads all the data; it cannot be
     * cancelled, only confirmed.
     */
    fun showRestartDialog() {
        try {
            MaterialDialog(this).show {
                title(R.string.alert_update_happened_title)
                message(R.string.alert_update_happened_message)
                positiveButton(R.string.alert_btn_ok) { dialog ->
                    if (!hasAcceptedDisclaimer()) {
                        saveInPrefsFirstLaunch(true)
                    }
                    this@CCHostActivity.recreate()
                }
                cancelable(false)
            }
        } catch (e: Exception) {
            // If the dialog cannot be shown, the same flag write and recreate happen without
            // asking.
            if (!hasAcceptedDisclaimer()) {
                saveInPrefsFirstLaunch(true)
            }
            this@CCHostActivity.recreate()
        }
    }

    /**
     * Writes PREFS_FIRST_KEY in the shared prefs file; the key itself is defined outside this
     * class.
     */
    protected fun saveInPrefsFirstLaunch(wasFirstLaunch: Boolean) {
        val sp = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(PREFS_FIRST_KEY, wasFirstLaunch)
        editor.apply()
    }

    /**
     * Stores the "Disclaimer" flag that hasAcceptedDisclaimer reads; onCreate checks it on each
     * launch to pick the root fragment.
     */
    fun acceptDisclaimer() {
        val sp = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("Disclaimer", true)
        editor.apply()
    }

    /**
     * Open so subclasses can change when the disclaimer counts as accepted; showRestartDialog and
     * onCreate both rely on it.
     */
    open fun hasAcceptedDisclaimer(): Boolean {
        val sp = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE)
        return sp.getBoolean("Disclaimer", false)
    }

    /**
     * Sets the right nav icon and its action together; the action is replaced even when rightNav
     * is null, so a later-bound view would still use it.
     */
    fun setRightNavToSymptomSummary() {

        if (rightNav != null) {
            rightNav?.text = getIcon(ACHostActivity.ICONSET_IONICONS, "ion-md-contact")

            if (typefaceManager != null) {
                rightNav?.typeface = typefaceManager?.getTypefaceSafe("ionicons")
            }

            rightNav?.visibility = View.VISIBLE
        }

        // Each tap builds a fresh summary overlay.
        rightNavAction = object : ACNavBarAction() {
            override fun onAction() {
                val fragOverview = CCFragSymptomStatusOverlay()
                this@CCHostActivity.showFragment(fragOverview, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }
    }

    @JvmOverloads
    fun setRightNavToModOnboarding(resourceName: String, prefsKey: String, analyticsScreen: String? = null) {
        val mHost = this

        // Reuses the question icon setup, then replaces only the tap action.
        setRightNavToQuestion()
        rightNavAction = object : ACNavBarAction() {
            override fun onAction() {
                val fragOnboarding = CCFragModularOnboarding()
                fragOnboarding.setData(resourceName, mHost)
                fragOnboarding.setPrefsKey(prefsKey)
                if (analyticsScreen != null) {
                    fragOnboarding.setAnalyticsScreen(analyticsScreen)
                }
                this@CCHostActivity.showFragment(fragOnboarding, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }
    }

    /**
     * Tutorial button that shows the main onboarding group as a slide-up overlay.
     */
    fun setRightNavToTutorial() {
        setRightNavToQuestion()
        rightNavAction = object : ACNavBarAction() {
            override fun onAction() {
                // A new overlay is made only when none exists or the stored one is not attached,
                // which keeps repeated taps from stacking copies.
                if (onboardingFragment == null || !(onboardingFragment?.isAdded ?: return)) {
                    onboardingFragment = CCAppOnboardingFragment()
                    apiContentProvider?.apply {
                        // Uses the onboard_group of the current API version, the same group the
                        // first-launch overlay shows.
                        onboardingFragment?.onboardGroup = this.getApiAppOnboarding(this.getApiVer().onboard_group)
                    }
                    this@CCHostActivity.showFragment(onboardingFragment, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY,
                            com.velvetro.acframework.R.animator.frag_slide_up,
                            com.velvetro.acframework.R.animator.dont_move,
                            com.velvetro.acframework.R.animator.dont_move,
                            com.velvetro.acframework.R.animator.frag_slide_out_down)
                    )
                }
            }
        }
    }

    /**
     * Only changes the icon and typeface; callers set rightNavAction themselves.
     */
    public override fun setRightNavToQuestion() {

        if (rightNav != null) {
            rightNav?.text = getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-question-circle")

            if (typefaceManager != null) {
                rightNav?.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            }

            rightNav?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a filled or empty favorite icon and points the tap to the matching remove or select
     * dialog on the given contact fragment.
     */
    fun setRightNavToSelector(isSelected: Boolean, frag: CCFragContact, label: String): Boolean {
        // Returns false and leaves the nav bar untouched when the fragment has no view model yet;
        // otherwise returns true.
        if (frag.viewModel == null) return false

        val resources = this.resources

        if (rightNav != null) {
            if (isSelected) {
                rightNav?.text = getIcon(ACHostActivity.ICONSET_IONICONS,
                        resources.getString(R.string.icon_favorite_selected))

                rightNavAction = object : ACNavBarAction() {
                    override fun onAction() {
                        try {
                            frag.showSelectableContactDialogRemove(label)
                        } catch (e: Exception) {

                        }

                    }
                }
            } else {
                rightNav?.text = getIcon(ACHostActivity.ICONSET_IONICONS,
                        resources.getString(R.string.icon_favorite_unselected))

                rightNavAction = object : ACNavBarAction() {
                    override fun onAction() {
                        try {
                            frag.showSelectableContactDialogSelect(label)
                        } catch (e: Exception) {

                        }

                    }
                }
            }

            if (typefaceManager != null) {
                rightNav?.typeface = typefaceManager?.getTypefaceSafe("ionicons")
            }

            rightNav?.visibility = View.VISIBLE
        }

        return true
    }

    /**
     * Clears the encounter's summary in place; the same encounter object stays in use.
     */
    fun clearEncounter() {
        encounter.resetSummary()
    }

    /**
     * Keeps options in their input order, dropping only those whose subclass action shows the
     * selected contact while no contact is selected; for example a list of three with one contact
     * action and no saved contact returns the other two.
     */
    fun filterTriageOptions(options: List<CCAPIElement>, encounter: SCEEncounter): List<CCAPIElement> {
        val phList: SCEHealthProfileList?
        phList = SCEHealthProfileList()
        phList.load(this)


        val opts = ArrayList<CCAPIElement>()

        for (elem in options) {
            val ccAction = elem.makeCCAction(this)
            val ccSubclassAction = ccAction.getSubclassAction()

            var isValid: Boolean

            if (ccSubclassAction is CCShowSelectedContactAction) {
                isValid = this.ccPrefsHelper?.hasSelectedContact() ?: false
            } else {
                isValid = true
            }

            if (isValid) {
                opts.add(elem)
            }
        }

        return opts
    }

    /**
     * Saving a pharmacy with a non-blank name makes the pharmacy getter return it from then on.
     */
    fun savePharmacy(mPharmacy: SCEPharmacy) {
        mPharmacy.save(this)
    }

    /**
     * Overwrites the stored pharmacy with blank name and phone, which the pharmacy getter reads
     * back as null.
     */
    fun deletePharmacy() {
        val mPharmacy = SCEPharmacy()
        mPharmacy.name = ""
        mPharmacy.phone = ""
        mPharmacy.save(this)
    }


    fun showWebViewFragmentContent(data: String, title: String, viewTracking: String?) {
        showWebViewFragmentContent(data, title, "file://", viewTracking)
    }

    fun showWebViewFragmentContent(data: String, title: String, base: String, viewTracking: String?) {
        val frag = CCFragWebView()
        frag.loadData(data, title, base)
        showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    /**
     * Each overload builds a new CCLocalizationHelper and delegates to its matching method.
     */
    fun getFlexibleString(resourceId: Int, encounter: SCEEncounter): String {
        val locHelper = CCLocalizationHelper(this)
        return locHelper.getFlexibleString(resourceId, encounter)
    }

    fun getFlexibleString(resourceId: Int, healthProfile: SCEHealthProfile): String {
        val locHelper = CCLocalizationHelper(this)
        return locHelper.getFlexibleString(resourceId, healthProfile)
    }

    fun getFlexibleString(resourceId: Int, name: String): String {
        val locHelper = CCLocalizationHelper(this)
        return locHelper.getFlexibleString(resourceId, name)
    }

    fun getFlexibleString(resourceId: Int, ageInDays: Int): String {
        val locHelper = CCLocalizationHelper(this)
        return locHelper.getFlexibleString(resourceId, ageInDays)
    }

    private fun generateDummyMedsImport() {
        val ds = SCIPersonDataSource(this)
        val dsMeds = SCIMedDataSource(this)

        ds.createRow("Maui")
        ds.createRow("King Crab")
        ds.createRow("Moana")

        val persons = ds.personNames

        for (person in persons) {

            val medId = Random().nextLong()
            val med = SCIMed()
            med.name = person.name + " test import name"
            med.id = medId
            med.perId = person.id
            med.dosage = person.name + " test import dosage"
            med.strength = person.name + " test import strength"
            med.frequency = person.name + " test import freq"
            med.rxNumber = person.name + " test import rxnum"
            med.pharmacyPhone = person.name + " test import pharm num"
            med.notes = person.name + " test import notes"

            dsMeds.createRow(med)

            ds.setAllergy(person.id, person.name + " test import notes")
        }

    }

    /**
     * One-time move of people and meds from the import data sources into health profiles; the done
     * flag is written after the try/catch, so a failed import shows a toast and is not tried
     * again.
     */
    private fun runMedImport() {
        try {
            val dsMeds = SCIMedDataSource(this)
            val ds = SCIPersonDataSource(this)

            val iPersons = ds.personNames

            if (iPersons != null) {
                val prfList = SCEHealthProfileList()
                // Loads existing profiles first, so imported ones are added to them rather than
                // replacing them.
                prfList.load(this)

                for (iPer in iPersons) {
                    val iMeds = dsMeds.getAllMeds(iPer.id)

                    // People with no meds are skipped, so they get no profile.
                    if ((iMeds != null) && (iMeds.size > 0)) {
                        val hPro = SCEHealthProfile()

                        hPro.name = iPer.name
                        // Each profile gets a new id from CCNumberUtil; the import person id is
                        // not reused.
                        hPro.id = CCNumberUtil.generateId()

                        val allergy = ds.getAllergy(iPer.id)
                        hPro.allergies = allergy

                        for (i in 0..iMeds.size - 1) {
                            val med = SCEMedication()
                            med.fillFromImport(iMeds[i])
                            hPro.addMedication(med)
                            Log.e(TAG, "Adding med for " + hPro.name + ": " + med.name)
                        }

                        // Every imported profile gets the same fixed birthdate, is marked as not
                        // the user, and has gender ANY.
                        hPro.formatAndSetBirthdate(1850, 1, 1)
                        hPro.isSelf = false

                        hPro.gender = SCEHealthProfile.GenderType.ANY

                        prfList.addHealthProfile(hPro)
                    }
                }

                // Saved once after the loop, so an exception midway leaves the saved list as it
                // was before.
                prfList.save(this)
            }
        } catch (e: Exception) {
            Toast.makeText(this, this.getString(R.string.alert_med_import_fail_title), Toast.LENGTH_LONG).show()
        }

        val sp: SharedPreferences
        sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("hasRunMedImport", true)
        editor.apply()
    }

    /**
     * Listeners kept between a permission or picker request and its result; they are needed
     * because the results arrive in later callbacks.
     */
    private var dataListener: OnContactDataRetrieved? = null
    private var locationDataListener: OnLocationDataRetrieved? = null

    /**
     * Entry point for picking a contact; the dispatcher calls getContacts directly if
     * READ_CONTACTS is granted, otherwise it asks first.
     */
    fun tryGetContacts(listener: OnContactDataRetrieved) {
        CCHostActivityPermissionsDispatcher.getContactsWithPermissionCheck(this, listener)
    }


    /**
     * Runs only after permission is granted; it stores the listener for onActivityResult and
     * launches the system picker.
     */
    @NeedsPermission(android.Manifest.permission.READ_CONTACTS)
    fun getContacts(listener: OnContactDataRetrieved) {
        dataListener = listener
        getContact(PERMISSIONS_PICK_CONTACT)
    }

    private fun getContact(reqCode: Int) {

        val intent: Intent
        val contentUri: Uri

        contentUri = ContactsContract.Contacts.CONTENT_URI
        intent = Intent(Intent.ACTION_PICK, contentUri)

        // The request code set here is how onActivityResult routes the pick back to the contact
        // listener.
        startActivityForResult(intent, reqCode)
    }

    /**
     * Called by the dispatcher before asking again; proceed continues the request and cancel ends
     * it as denied.
     */
    @OnShowRationale(android.Manifest.permission.READ_CONTACTS)
    internal fun showRationaleForGetcontacts(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_readcontacts_rationale)
                .setPositiveButton(getString(R.string.permissions_allow), { _, _ -> request.proceed() })
                .setNegativeButton(getString(R.string.permissions_deny), { _, _ -> request.cancel() })
                .show()
    }

    @OnPermissionDenied(android.Manifest.permission.READ_CONTACTS)
    internal fun showDeniedForGetContacts() {
        Toast.makeText(this, R.string.permission_readcontacts_denied, Toast.LENGTH_LONG).show()
    }

    @OnNeverAskAgain(android.Manifest.permission.READ_CONTACTS)
    internal fun showNeverAskAgainForGetContacts() {
        Toast.makeText(this, R.string.permission_readcontacts_neverask, Toast.LENGTH_SHORT).show()
    }

    /**
     * Must forward to the generated dispatcher, or the annotated methods never run after the
     * permission prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated method
        CCHostActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * Only RESULT_OK results are handled; a cancelled pick leaves dataListener stored until the
     * next getContacts replaces it.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)

        Log.i(TAG, "onActivityResult()::")
        if (resultCode == Activity.RESULT_OK) {
            when (reqCode) {
                CCHostActivity.PERMISSIONS_PICK_CONTACT -> try {
                    // A missing result Uri becomes Uri.EMPTY, which loads no row, so the listener
                    // gets an empty name and no numbers.
                    val contactData = data?.data ?: Uri.EMPTY
                    // loadInBackground is called directly, so the query runs on the calling
                    // thread.
                    val c = CursorLoader(this, contactData, null, null, null, null).loadInBackground()

                    var numbers: ArrayList<String> = ArrayList(3)
                    var name = ""

                    if (c != null && c.moveToFirst()) {

                        val id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
                        name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                        val hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                        // HAS_PHONE_NUMBER is read as a string, so only "1" triggers the phone
                        // lookup by contact id.
                        if ("1" == hasPhone) {
                            val phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", arrayOf(id ?: ""), null)
                            while (phones != null && phones.moveToNext()) {
                                val phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                numbers.add(phoneNumber)
                            }
                            phones?.close()
                        }
                    }
                    c?.close()

                    // The listener gets the display name and every number found, possibly none,
                    // and is then cleared so a later result cannot reach it twice.
                    dataListener?.dataRetrieved(name, numbers)
                    dataListener = null
                } catch (e: Exception) {
                    Log.e("Activity Result Error", "" + e.message)
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * The listener is stored first because the denied and never-ask handlers have no parameter for
     * it and report null through this field.
     */
    fun tryGetLocation(listener: OnLocationDataRetrieved) {
        locationDataListener = listener
        CCHostActivityPermissionsDispatcher.getLocationWithPermissionCheck(this, listener)
    }

    /**
     * Uses only last known fixes, so no new location request is made and the result may be stale
     * or missing.
     */
    @NeedsPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
    fun getLocation(listener: OnLocationDataRetrieved) {
        val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var location: Location? = null

        var gps_loc: Location? = null
        var net_loc: Location? = null

        // Each provider is read in its own try, so a failure in one still lets the other be used.
        try {
            Log.d(TAG, "trying to get a GPS location")
            gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            Log.d(TAG, "got a GPS location:")
        } catch (ex: SecurityException) {
            ex.printStackTrace()
            Log.e(TAG, "Security Exception while checking status of GPS Provider")
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
            Log.e(TAG, "Illegal State Exception while checking status of GPS Provider")
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "UnKnown Exception while checking status of GPS Provider")
        }

        try {
            Log.d(TAG, "trying to get a location using Network Provider")
            net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            Log.d(TAG, "got a Network Provider location:")
        } catch (ex: SecurityException) {
            ex.printStackTrace()
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // With both fixes present, the newer time wins and a tie goes to the network fix; for
        // example GPS at time 1000 and network at time 1000 yields the network fix.
        if (gps_loc != null && net_loc != null) {
            // both values were non-null, what is newer?
            if (gps_loc.time <= net_loc.time) {
                Log.d(TAG, "using net_loc")
                location = net_loc
            } else {
                Log.d(TAG, "using gps_loc")
                location = gps_loc
            }
        } else {
            // With only one fix that one is used; with none a toast shows and the listener still
            // gets null.
            if (gps_loc == null) {
                if (net_loc != null) {
                    location = net_loc
                } else {
                    Toast.makeText(this@CCHostActivity, "Cannot Determine Location", Toast.LENGTH_LONG).show()
                }
            } else {
                location = gps_loc // gps was non-null, net_loc was null
            }
        }

        listener.dataRetrieved(location)
    }

    @OnShowRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showRationaleLocation(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_finelocation_rationale)
                .setPositiveButton(getString(R.string.permissions_allow), { _, _ -> request.proceed() })
                .setNegativeButton(getString(R.string.permissions_deny), { _, _ -> request.cancel() })
                .show()
    }

    /**
     * Reports null to the stored location listener so the caller is not left waiting after a
     * denial.
     */
    @OnPermissionDenied(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showDeniedLocation() {
        Toast.makeText(this, R.string.permission_finelocation_denied, Toast.LENGTH_SHORT).show()
        if (locationDataListener != null) {
            locationDataListener!!.dataRetrieved(null)
        }
    }

    @OnNeverAskAgain(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showNeverAskLocation() {
        Toast.makeText(this, R.string.permission_finelocation_denied, Toast.LENGTH_SHORT).show()
        if (locationDataListener != null) {
            locationDataListener!!.dataRetrieved(null)
        }
    }

    /**
     * Entry point for adding a facility; the dispatcher calls addFacilityToContacts once
     * WRITE_CONTACTS is granted.
     */
    fun tryAddFacilityToContacts(facility: CFFacility) {
        CCHostActivityPermissionsDispatcher.addFacilityToContactsWithPermissionCheck(this, facility)
    }

    @NeedsPermission(android.Manifest.permission.WRITE_CONTACTS)
    internal fun addFacilityToContacts(mFacility: CFFacility) {

        // Without a short title, the first 80 characters of the full title are used and written
        // back onto the facility object.
        mFacility.short_title = if (mFacility.short_title != null) mFacility.short_title else mFacility.title?.take(80)

        // ignore bad data
        if (mFacility.short_title.isNullOrBlank()) {
            Toast.makeText(this, "Unable to add Contact, no title", Toast.LENGTH_SHORT).show()
            return
        }

        // Builds all rows as one batch: the raw contact insert comes first and later rows link to
        // it by back reference to its index.
        try {
            val ops = ArrayList<android.content.ContentProviderOperation>()
            // The raw contact will be at index 0 of the batch, which every data row below refers
            // to.
            val rawContactInsertIndex = ops.size
            ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build())

            // add phones
            if (!mFacility.office_phone.isNullOrBlank()) {
                ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.office_phone)
                        .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build())
            }
            if (!mFacility.other_phone.isNullOrBlank()) {
                ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.other_phone)
                        .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                        .build())
            }

            // If an address is not blank
            val address = mFacility.buildAddressDisplay
            // Address rows are added only when the built address has visible text; phones are
            // likewise added only when non-blank.
            if (!address.isBlank()) {
                ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                        .build())
            }

            // add the display name
            ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mFacility.short_title)
                    .build())

            // finally apply the operations
            contentResolver.applyBatch(android.provider.ContactsContract.AUTHORITY, ops)

            // On success the toast names the contact; any failure in the batch shows the exception
            // message instead.
            Toast.makeText(this, this.getFlexibleString(R.string.with_context_added_to_contacts, mFacility.short_title ?: ""), Toast.LENGTH_LONG).show()
        } catch(e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same rationale flow as the other permissions, with the write-contacts message.
     */
    @OnShowRationale(android.Manifest.permission.WRITE_CONTACTS)
    internal fun showRationaleFacilityContacts(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_writecontacts_rationale)
                .setPositiveButton(getString(R.string.permissions_allow), { _, _ -> request.proceed() })
                .setNegativeButton(getString(R.string.permissions_deny), { _, _ -> request.cancel() })
                .show()
    }

    @OnPermissionDenied(android.Manifest.permission.WRITE_CONTACTS)
    internal fun showDeniedFacilityContacts() {
        Toast.makeText(this, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(android.Manifest.permission.WRITE_CONTACTS)
    internal fun showNeverAskFacilityContacts() {
        Toast.makeText(this, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Callback for getLocation; null means no fix or permission refused.
     */
    interface OnLocationDataRetrieved {
        fun dataRetrieved(locationResult: Location?)
    }

    /**
     * Callback for the contact pick; phones may be empty when the contact has no numbers.
     */
    interface OnContactDataRetrieved {
        fun dataRetrieved(name: String, phones: List<String>)
    }

    /**
     * Open so a subclass can report another version name than this module's BuildConfig value.
     */
    open fun getVersionName(): String {
        return BuildConfig.VERSION_NAME
    }

    companion object {

        /**
         * Used in onCreate as the current locale name when no working locale was chosen.
         */
        const val FALLBACK_LOCALE = "en-US"
        /**
         * Request code shared by getContact and onActivityResult; both must use the same value.
         */
        const val PERMISSIONS_PICK_CONTACT = 5
        private const val TAG = "CCHostActivity"
    }
}
