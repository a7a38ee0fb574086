/*
 * Hosts a single-activity app whose screens are ACBaseFragment instances, and wires the shared
 * chrome around them: a top bar with left, center and right slots, a tab bar, and a drawer with a
 * skrim behind it. onCreate loads the application definition first, because navigation, the icon
 * maps and the left-slot behaviour set in buildNavigation all read from it; it then finds the
 * views and restores the saved notification list. Screen changes go through showFragment, which
 * commits a FragmentManager transaction and mirrors it in baseStack, whose head is the visible
 * screen. onBackPressed, hopBackwards and popToRoot then unwind both stacks together. Notification
 * broadcasts reach ACBroadcastReceiver while the activity is started, and analytics events go
 * through the Firebase helpers near the end.
 */
package com.velvetro.acframework

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velvetro.acframework.analytics.ACFirebaseEventBundler
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACFrequentlyUsed
import com.velvetro.acframework.data.ACIconMap
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.acframework.nav.ACDrawerFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACSkrimFragment
import com.velvetro.acframework.nav.ACTabBar
import com.velvetro.acframework.nav.ACTransactionConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.LinkedList
import org.json.JSONObject

abstract class ACHostActivity : FragmentActivity() {

    // Data
    var appDef: ACApplicationDef = ACApplicationDef(); protected set
    var viewFactory: ACViewFactory? = null; protected set
    /**
     * Constructed with the activity before onCreate runs; it is only filled by the load call in
     * onCreate, once appDef knows the navigation resource.
     */
    var nav: ACNav? = ACNav(this); protected set

    // Analytics
    var isFirstLaunch: Boolean = false; protected set
    /**
     * Obtained in onCreate; every analytics helper below goes through a null check or safe call,
     * so events sent before then are dropped.
     */
    protected var mFirebaseAnalytics: FirebaseAnalytics? = null

    // Notifications
    val notificationList = ACNotificaitonList()
    /**
     * Created anew in each onStart and unregistered in onStop, so local broadcasts are only
     * delivered between those two calls.
     */
    protected var mBroadcastReceiver: ACBroadcastReceiver? = null
    /**
     * Notification permission state as last seen, compared in checkAndReportNotifications to spot
     * a change made while the activity was away.
     */
    protected var pastNotificationsEnabled = false

    // Fonts and Icons
    var typefaceManager: ACTypefaceManager? = null; protected set
    /**
     * Each map stays null unless appDef.icon_fonts names its font; getIcon then yields an empty
     * string for that set.
     */
    private var fontawesomeIconMap: ACIconMap? = null
    private var ioniconsIconMap: ACIconMap? = null
    private var acmedicalIconMap: ACIconMap? = null

    // Keep Track of Relate Modules
    var frequentlyUsed: ACFrequentlyUsed? = null; private set

    // Custom ViewGroups
    protected var tabBarView: ViewGroup? = null
    private var navBar: ViewGroup? = null
    private var tabBarHolder: ViewGroup? = null
    private var skrim: ACSkrimFragment? = null
    private var drawer: ACDrawerFragment? = null

    protected var showTabs: Boolean = false

    // UI Elements
    // center will be the text for the view's title
    private var centerNav: TextView? = null
    // left will be the icon or button for going back
    protected var leftNav: TextView? = null
    protected var leftNavIcon: TextView? = null
    protected var leftNavBadge: TextView? = null
    /**
     * Run by taps on both leftNavIcon and leftNav, so either view triggers the same action.
     */
    private var leftNavAction: ACNavBarAction? = null
    // right will be the icon or button for special actions
    protected var rightNav: TextView? = null
    /**
     * The property setter and setRightNavAction below would both compile to
     * setRightNavAction(ACNavBarAction) on the JVM; renaming the generated setter avoids that
     * clash.
     */
    @set:JvmName("assignRightNavAction")
    protected var rightNavAction: ACNavBarAction? = null


    protected var tabBar: ACTabBar? = null

    /**
     * Mirrors the screens shown through showFragment, newest at the head: push and pop both work
     * on the first element, so peekFirst is the visible screen.
     */
    protected var baseStack: LinkedList<ACBaseFragment>? = LinkedList<ACBaseFragment>()
    /**
     * Counts down once per back press handed to the framework; when it reaches 0, the next press
     * only resets it to 100 and does nothing else.
     */
    protected var onBackPressedCounter = 100
    /**
     * Tracks whether showDrawer has added the drawer and skrim, so show and hide each act only
     * once per change.
     */
    private var drawerOpen: Boolean = false
    /**
     * Only set on a fresh start, so the extras that launched the app are not replayed when the
     * activity is recreated.
     */
    protected var launchIntentExtras: Bundle? = null

    // true when the application definition carries a client id
    protected val isUsingGoogleAnalytics: Boolean
        get() {
            // Any exception while reading the client id counts as no client id.
            return try {
                !appDef.client_id.isNullOrEmpty()
            } catch (e: Exception) {
                false
            }
        }

    override fun onStart() {
        super.onStart()
        mBroadcastReceiver = ACBroadcastReceiver(this)
        mBroadcastReceiver?.let { LocalBroadcastManager.getInstance(this).registerReceiver(it, IntentFilter(AC_NOTIFY_INTENT_ACTION)) }
    }

    override fun onStop() {
        super.onStop()
        mBroadcastReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without extras carry nothing to handle, so they are not handed to the receiver;
        // nothing happens either if no receiver has been created yet.
        if (intent?.getExtras() != null) {
            mBroadcastReceiver?.onReceive(this, intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // Snapshot taken when leaving, so a change made in system settings meanwhile shows up as a
        // difference on resume.
        pastNotificationsEnabled = notificaitonsEnabled;
    }

    override fun onResume() {
        super.onResume()
        checkAndReportNotifications()
    }

    fun checkAndReportNotifications() {
        // Example: enabled at pause, switched off in settings, then resumed: the values differ, an
        // opt-out event is logged, and the snapshot is updated so the next resume logs nothing.
        if (pastNotificationsEnabled != notificaitonsEnabled) {
            if (notificaitonsEnabled) {
                firebaseEvent("notifications_opt_in", "from_module" to "Settings")
            } else {
                firebaseEvent("notifications_opt_out")
            }
            pastNotificationsEnabled = notificaitonsEnabled;
        }
    }

    override fun onCreate(oldInstanceState: Bundle?) {
        // Clearing the saved state before super.onCreate leaves FragmentActivity nothing to
        // restore, so no fragments come back from a previous instance and the screen is rebuilt
        // below.
        if (oldInstanceState != null) {
            oldInstanceState.clear()
        } else {
            launchIntentExtras = intent.getExtras()
        }
        super.onCreate(oldInstanceState)

        pastNotificationsEnabled = notificaitonsEnabled
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Get first launch, the key reads TRUE until FALSE has been stored
        isFirstLaunch = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean(PREFS_FIRST_KEY, true)

        // The flag is written right after it is read, so only an onCreate that finds no stored
        // value sees true; apply writes in the background.
        val editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(PREFS_FIRST_KEY, false)
        editor.apply()

        // Must come before the findViewById calls below, which cast their results and would fail
        // on a missing view.
        setContentView(R.layout.activity_achost)

        // Loaded before nav, the icon maps and buildNavigation, all of which read values from it;
        // a missing navigation resource falls back to an empty name.
        appDef.load(this)
        nav?.load(this, appDef.navigationResource ?: "")
        typefaceManager = ACTypefaceManager(this)
        instantiateIconMaps()
        frequentlyUsed = ACFrequentlyUsed(this, "freq_used")

        navBar = findViewById<View>(R.id.nav_bar) as ViewGroup
        leftNavIcon = findViewById<View>(R.id.left_nav_icon) as TextView
        leftNavIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                leftNavAction?.onAction()
            }
        })
        leftNav = findViewById<View>(R.id.left_nav) as TextView
        leftNav?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                leftNavAction?.onAction()
            }
        })
        leftNavBadge = findViewById<View>(R.id.left_badge) as TextView
        centerNav = findViewById<View>(R.id.center_nav) as TextView
        rightNav = findViewById<View>(R.id.right_nav) as TextView
        rightNav?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rightNavAction?.onAction()
            }
        })

        tabBarHolder = findViewById<View>(R.id.tabs_holder) as ViewGroup
        tabBarView = findViewById<View>(R.id.tabs) as ViewGroup

        // setup each of the application's future view factories
        viewFactory = createViewFactory()

        // Needs tabBarView and appDef, so it runs after both are in place.
        buildNavigation()

        // Restores notifications written by saveNotificationList in an earlier run; with no file
        // the list is left as constructed and only a debug line is logged.
        var jsonNotifications: JSONObject? = getFileJSON(this, "notifications.json")
        if (jsonNotifications != null) {
            notificationList.fromJSON(jsonNotifications)
        } else {
            Log.d(TAG, "NO Notifications yet")
        }
        // Attached after fromJSON, so loading the saved list does not trigger a save; later
        // additions and changes in the viewed count each write the whole list again, while
        // removals alone do not.
        notificationList.addListener(object: ACNotificaitonList.ACNotificationListener{
            override fun add(note: ACNotification) {
                saveNotificationList()
            }
            override fun remove(note: ACNotification) {
            }
            override fun viewedSizeChange() {
                saveNotificationList()
            }
        })
        // A message tapped in the system tray starts the app with its extras: handled as a received one.
        launchIntentExtras?.let { ACBroadcastReceiver(this).onReceive(this, Intent().putExtras(it)) }
    }

    protected open fun createViewFactory(): ACViewFactory {
        return ACViewFactory(this)
    }

    private fun saveNotificationList() {
        // Serializes the whole list and hands it to putFileJSON under the same name onCreate reads
        // from.
        putFileJSON(this, "notifications.json", notificationList.toJSON())
    }

    fun setTitle(title: String) {
        centerNav?.setText(title)
    }

    fun showNavBar(show: Boolean) {
        if (show) {
            navBar?.visibility = View.VISIBLE
        } else {
            navBar?.visibility = View.GONE
        }
    }

    /**
     * Only changes the icon; the toggle action itself is set separately through setLeftNavAction,
     * as buildNavigation does.
     */
    fun setLeftNavToDrawer() {
        leftNavIcon?.let {
            it.setText(getIcon(ICONSET_FONTAWESOME, "fa-bars"))
            it.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            it.visibility = View.VISIBLE
        }
    }

    open fun setLeftNavToBack() {
        // The badge is cleared so no count stays beside the back arrow.
        setBadgeText("")
        leftNavIcon?.let {
            it.text = getIcon(ICONSET_FONTAWESOME, "fa-chevron-left")
            it.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            it.visibility = View.VISIBLE
        }
        // Routes the tap through onBackPressed, so the drawer check and the fragment's own
        // handling apply just as for the system back key.
        setLeftNavAction(object : ACNavBarAction() {
            override fun onAction() {
                onBackPressed()
            }
        })
    }

    open fun setLeftNavToNotifications() {
        leftNavIcon?.let {
            it.text = getIcon(ICONSET_FONTAWESOME, "fa-inbox")
            it.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            it.visibility = View.VISIBLE
        }
        setLeftNavAction(object: ACNavBarAction() {
            override fun onAction() {
                // Opens the screen named ACNotificationView in push mode, titled with the
                // localized notifications string.
                val action = ACShowViewAction(this@ACHostActivity)
                action.title = getString(R.string.notifications)
                action.view = "ACNotificationView"
                action.mode = "push"
                action.execute()
            }
        })
    }

    fun setLeftNavText(text: String) {
        leftNav?.setText(text)
    }

    /**
     * Hides both left views but keeps leftNavAction, so a later call that shows one of them reuses
     * the old action unless it is replaced.
     */
    fun hideLeftNav() {
        leftNavIcon?.visibility = View.GONE
        leftNav?.visibility = View.GONE
    }

    open fun setRightNavToQuestion() {
        rightNav?.let {
            it.setText(getIcon(ICONSET_IONICONS, "help"))
            it.typeface = typefaceManager?.getTypefaceSafe("ionicons")
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Only sets the icon; the close behaviour comes from whatever action was set with
     * setRightNavAction.
     */
    fun setRightNavToClose() {
        rightNav?.let {
            it.setText(getIcon(ICONSET_FONTAWESOME, "fa-times"))
            it.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            it.visibility = View.VISIBLE
        }
    }

    fun hideRightNav() {
        rightNav?.visibility = View.GONE
    }

    fun showRightNav() {
        rightNav?.visibility = View.VISIBLE
    }

    fun setLeftNavAction(navAction: ACNavBarAction) {
        leftNavAction = navAction
    }

    fun setRightNavAction(navAction: ACNavBarAction) {
        rightNavAction = navAction
    }

    /**
     * Text replaces any icon glyph, but the typeface last set by an icon method stays on the view.
     */
    fun setRightNav(text: String) {
        rightNav?.setText(text)
        rightNav?.visibility = View.VISIBLE
    }

    fun setRightNavIcon(iconSet: Int, iconName: String) {
        rightNav?.let {
            it.setText(getIcon(iconSet, iconName))
            // Picks the font matching the icon set; any other set value falls back to fontawesome.
            it.typeface = when (iconSet) {
                ICONSET_IONICONS -> typefaceManager?.getTypefaceSafe("ionicons")
                ICONSET_ACMEDICALFONT -> typefaceManager?.getTypefaceSafe("ac-medical-font")
                else -> typefaceManager?.getTypefaceSafe("fontawesome")
            }
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Empties and hides the view; rightNavAction is kept.
     */
    fun clearRightNav() {
        rightNav?.setText("")
        rightNav?.visibility = View.GONE
    }

    fun showTabBar(show: Boolean) {
        if (show) {
            tabBarHolder?.visibility = View.VISIBLE
        } else {
            tabBarHolder?.visibility = View.GONE
        }
    }

    // iconmap setup
    private fun instantiateIconMaps() {
        try {
            // Example: icon_fonts ["FontAwesome", "Ionicons"] creates those two maps, matched
            // ignoring case, and leaves the medical map null; unknown names are skipped.
            val icon_fonts = appDef.icon_fonts
            if (icon_fonts != null) {
                for (i in icon_fonts.indices) {
                    if (icon_fonts[i].equals("fontawesome", ignoreCase = true)) {
                        fontawesomeIconMap = ACIconMap(this, "icon-map-fontawesome")
                    } else if (icon_fonts[i].equals("ionicons", ignoreCase = true)) {
                        ioniconsIconMap = ACIconMap(this, "icon-map-ionicons")
                    } else if (icon_fonts[i].equals("ac-medical-font", ignoreCase = true)) {
                        acmedicalIconMap = ACIconMap(this, "icon-map-ac-medical-font")
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure here leaves the maps not yet built as null, so their icons resolve to
            // empty strings.
            e.printStackTrace()
        }

    }

    /**
     * Looks the name up in the map for the given set; an unknown set, a map not built, or a name
     * the map returns null for all give "" and an error log, so callers show blank text rather
     * than crash.
     */
    fun getIcon(iconset: Int?, iconName: String?): String {
        var icon = ""

        when (iconset) {
            ICONSET_FONTAWESOME -> {
                if (fontawesomeIconMap != null) {
                    val result = fontawesomeIconMap?.getIcon(iconName)
                    if (result != null) { icon = result; }
                }
            }
            ICONSET_IONICONS -> {
                if (ioniconsIconMap != null) {
                    val result = ioniconsIconMap?.getIcon(iconName)
                    if (result != null) { icon = result; }
                }
            }
            ICONSET_ACMEDICALFONT -> {
                if (acmedicalIconMap != null) {
                    val result = acmedicalIconMap?.getIcon(iconName)
                    if (result != null) { icon = result; }
                }
            }
        }
        if (icon.length == 0) {
            Log.e(TAG, "Cannot find icon: " + iconName + " in " + iconset)
        }
        return icon
    }

    // MARKS: ACBaseFragment Stack

    override fun onBackPressed() {
        // Back is only handled while a stack exists; with baseStack null the press is ignored.
        if (baseStack != null) {
            val current = baseStack?.peekFirst()
            // An open drawer is closed first and the press goes no further.
            if (drawerOpen) {
                hideDrawer()
            } else if (current == null || current.onBackPressed()) {
                if (onBackPressedCounter > 0) {
                    try {
                        // The framework may throw IllegalStateException, for example once state
                        // has been saved; the current fragment is then removed directly and back
                        // is tried again.
                        super.onBackPressed()
                    } catch (illegalStateException: IllegalStateException) {
                        val fragmentTransaction = supportFragmentManager.beginTransaction()
                        if (current != null) {
                            fragmentTransaction.remove(current).commit()
                        }
                        supportFragmentManager.executePendingTransactions()
                        onBackPressed()
                    } finally {
                        // Runs on both paths, so the mirror stack loses its head and the counter
                        // drops by one per handled press. Example: from 100, the hundredth handled
                        // press brings it to 0 and the next press only resets it.
                        baseStack?.pop()
                        onBackPressedCounter--
                    }
                } else {
                    onBackPressedCounter = 100
                }
            }
        }
    }

    // rebuilds the stack into a fresh list keeping its order
    @JvmOverloads
    fun baseStackRollCall(context: String = "") {
        // Draining from the tail and pushing onto the head keeps the order: for head-to-tail [C,
        // B, A], polling gives A, B, C and pushing yields [C, B, A] again in a new list.
        val temp: LinkedList<ACBaseFragment> = LinkedList<ACBaseFragment>()

        var fragment : ACBaseFragment?
        while (baseStack?.peekLast() != null) {
            fragment = baseStack?.pollLast()
            fragment?.let { temp.push(it) }
        }
        baseStack = LinkedList<ACBaseFragment>()
        baseStack?.addAll(temp)
    }


    // used to set the view to the root of presentation
    fun showFragmentRoot(fragment: ACBaseFragment?) {
        // Animations are passed as enter, exit, pop enter and pop exit: the new screen slides in
        // from one side and the old one out the other.
        val transactionConfig = ACTransactionConfig(ACBaseFragment.NavMode.ROOT, R.animator.frag_slide_left,
                R.animator.frag_slide_out_left, R.animator.frag_slide_right, R.animator.frag_slide_out_right)
        showFragment(fragment, transactionConfig)
    }

    // used for views presented full screen modally
    fun showFragmentOverlay(fragment: ACBaseFragment?) {
        // The overlay slides up while the screen beneath stays put, and slides down again when
        // dismissed.
        val transactionConfig = ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY, R.animator.frag_slide_up,
                R.animator.dont_move, R.animator.dont_move, R.animator.frag_slide_out_down)
        showFragment(fragment, transactionConfig)
    }

    fun showFragment(fragment: ACBaseFragment?, transactionConfig: ACTransactionConfig) {

        // Closing the drawer first keeps its back stack entry from sitting under the new screen.
        hideDrawer() // be sure to close the drawer if open

        try {
            if (fragment == null) {
                // The throw is caught below, so a null fragment only logs "null fragment error".
                throw Exception("null fragment error")
            }

            // if it is added lets prevent from adding it or causing errors
            if (fragment.isAdded) {
                // Showing an already added fragment again would fail in the transaction, so the
                // call is ignored.
                return
            }

            val transaction = supportFragmentManager.beginTransaction()
            when (transactionConfig.navMode) {
                ACBaseFragment.NavMode.ROOT -> {
                    // notes: -- clean back stack
                    fragment.navMode = ACBaseFragment.NavMode.ROOT
                    // ROOT empties both stacks: all back stack entries are popped and baseStack
                    // starts over, then the fragment replaces the content without a back stack
                    // entry, so back from it reaches the activity itself.
                    clearBackStack()
                    baseStack = LinkedList<ACBaseFragment>()
                    if (transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(transactionConfig.animationEnter,
                                transactionConfig.animationExit, transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss)
                    }
                    transaction.replace(R.id.content_frame, fragment, fragment.backstackTag)
                    transaction.attach(fragment)
                    // Without addToBackStack, commit returns a negative value rather than a back
                    // stack id.
                    fragment.stackId = transaction.commit()
                    baseStack?.push(fragment)
                }
                ACBaseFragment.NavMode.PUSH -> {
                    fragment.navMode = ACBaseFragment.NavMode.PUSH
                    if (transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(transactionConfig.animationEnter,
                                transactionConfig.animationExit, transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss)
                    }
                    // PUSH replaces the visible screen and records it under its backstackTag, so
                    // back restores the previous one and hopBackwards can find it by tag.
                    transaction.replace(R.id.content_frame, fragment, fragment.backstackTag)
                    transaction.attach(fragment)
                    transaction.addToBackStack(fragment.backstackTag)
                    // commit returns the back stack entry id, which hopBackwards later passes to
                    // popBackStack.
                    fragment.stackId = transaction.commit()
                    baseStack?.push(fragment)
                }
                ACBaseFragment.NavMode.PRESENT -> {
                    fragment.navMode = ACBaseFragment.NavMode.PRESENT
                    if (transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(transactionConfig.animationEnter,
                                transactionConfig.animationExit, transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss)
                    }
                    // PRESENT adds instead of replacing, so the screen underneath stays in
                    // content_frame; all such entries share the tag "PRESENT".
                    transaction.add(R.id.content_frame, fragment, "PRESENT")
                    transaction.show(fragment)
                    transaction.addToBackStack("PRESENT")
                    fragment.stackId = transaction.commit()
                    baseStack?.push(fragment)
                }
                ACBaseFragment.NavMode.PRESENT_OVERLAY -> {
                    fragment.navMode = ACBaseFragment.NavMode.PRESENT_OVERLAY
                    if (transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(transactionConfig.animationEnter,
                                transactionConfig.animationExit, transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss)
                    }
                    // Overlays are placed in the R.id.activity container rather than
                    // content_frame.
                    transaction.add(R.id.activity, fragment, "PRESENT_OVERLAY")
                    transaction.attach(fragment)
                    transaction.addToBackStack("PRESENT_OVERLAY")
                    fragment.stackId = transaction.commit()
                    baseStack?.push(fragment)
                }
                else -> {}
            }
        } catch (e: Exception) {
            // Errors are logged and the call returns, keeping whatever ran before the throw.
            Log.e(TAG, "" + e.message)
            e.printStackTrace()
        }

    }

    fun isTopLevelView(): Boolean {
        val fm = supportFragmentManager
        // Counts framework entries only: a ROOT screen adds none, so it is top level, while each
        // PUSH, PRESENT, overlay or open drawer adds one.
        return fm.backStackEntryCount == 0
    }

    // find target and remove above it
    fun hopBackwards(tag: String) {
        val fm = supportFragmentManager
        // FragmentManager side: pops every entry above the tagged fragment's stackId, keeping that
        // entry since the flags are 0.
        if (fm.backStackEntryCount > 0) {
            val frag: ACBaseFragment? = fm.findFragmentByTag(tag) as ACBaseFragment?
            frag?.stackId?.let { it -> fm.popBackStack(it, 0) }
        }

        if (baseStack != null) {
            var stackTarget: ACBaseFragment?
            while (baseStack?.peekFirst() != null) {
                stackTarget = baseStack?.peekFirst()
                if (stackTarget != null && stackTarget.backstackTag.equals(tag, true)) {
                    return
                }
                baseStack?.pop()
            }
        }
    }

    // remove everything and leave root in top of stack
    fun popToRoot() {
        // Pops all framework entries, then reduces baseStack to its tail: for [C, B, A] the loop
        // leaves current as A and pushes it back, giving [A].
        clearBackStack()
        if (baseStack != null) {
            var current: ACBaseFragment? = baseStack?.peekFirst()
            while (baseStack?.peekFirst() != null) {
                current = baseStack?.pop()
            }
            if (current != null) {
                baseStack?.push(current)
            }
        }
    }

    // REMOVES FROM the FRAGMENT STACK. Safe to call even if there is no stack
    private fun clearBackStack() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            // Popping the oldest entry inclusively removes it and every entry above it in one
            // call.
            val first = fm.getBackStackEntryAt(0)
            fm.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    // ************************* DRAWER *************************
    fun toggleDrawer() {
        if (drawerOpen) {
            hideDrawer()
        } else {
            showDrawer()
        }
    }

    // SHOW DRAWER
    fun showDrawer() {
        // Guarded so repeated calls do not add the fragments twice.
        if (!drawerOpen) {
            drawerOpen = true
            if (skrim == null) {
                skrim = ACSkrimFragment()
            }
            if (skrim != null) {
                // The skrim is added without a back stack entry, so only hideDrawer removes it.
                val transaction = supportFragmentManager.beginTransaction()
                skrim?.setACHostActivity(this@ACHostActivity)
                transaction.setCustomAnimations(R.animator.skrim_in, R.animator.skrim_out)
                // A newly created fragment has a null tag here, so both are added untagged.
                transaction.add(R.id.activity, skrim as Fragment, (skrim as Fragment).tag)
                transaction.commit()
            }
            if (drawer == null) {
                drawer = ACDrawerFragment()
            }
            if (drawer != null) {
                var transaction = supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.animator.drawer_in, R.animator.drawer_out)
                transaction.add(R.id.activity, drawer as Fragment, (drawer as Fragment).tag)
                transaction.attach(drawer as Fragment)
                // The drawer gets a back stack entry, which hideDrawer pops again and which makes
                // isTopLevelView false while it is open.
                transaction.addToBackStack((drawer as Fragment).tag)
                transaction.commit()
            }
        }
    }

    // HIDE DRAWER
    fun hideDrawer() {
        if(drawerOpen) {
            try {
                // Cleared before the transactions, so a failure below still leaves the flag
                // closed.
                drawerOpen = false
                if (skrim != null) {
                    var transaction = supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.animator.skrim_in, R.animator.skrim_out,
                            R.animator.skrim_in, R.animator.skrim_out)
                    transaction.remove(skrim as Fragment)
                    transaction.commit()
                }
                if (drawer != null) {
                    var transaction = supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.animator.drawer_in, R.animator.drawer_out,
                            R.animator.drawer_in, R.animator.drawer_out)
                    transaction.remove(drawer as Fragment)
                    transaction.detach(drawer as Fragment)
                    transaction.commit()
                }
                // Pops the entry added by showDrawer; the removal transactions above are committed
                // separately.
                supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                Log.e(TAG, "onBackPressed():: [" + e.message + "]")
                e.printStackTrace()
            }
        }
    }

    fun buildNavigation() {

        // Creating the drawer here means showDrawer reuses this instance, so the nav set below
        // stays on the drawer that is later shown.
        if(drawer == null) {
            drawer = ACDrawerFragment()
        }
        val nav = this.nav
        if (nav != null) {
            drawer?.setNav(nav);

            if(tabBar == null) {
                tabBar = ACTabBar(this)
            }
            // The tab bar is only filled when the tabs view was found.
            tabBarView?.let {
                tabBar?.setNav(nav, it, getLayoutInflater())
            }

            // Three layouts: drawer apps hide tabs and turn the left slot into a drawer toggle;
            // main-menu apps hide tabs but keep the left slot; all others hide the left slot and
            // leave tab visibility as the layout has it.
            if(appDef.isDrawer) {
                showTabBar(false);
                setLeftNavToDrawer();
                setLeftNavAction(object: ACNavBarAction() {
                    override fun onAction():Unit {
                        toggleDrawer();
                    }
                });
            } else if(appDef.isMainMenu) {
                showTabBar(false);
            } else {
                hideLeftNav();
            }
        }
    }

    fun getHTMLColor(colorName: String?): String {
        if (colorName == null) {
            return "#000000"
        }
        // Looks the name up among color resources; 0 means none was found, and the primary color
        // is used instead.
        var resId = resources.getIdentifier(colorName, "color", packageName)

        if (resId == 0) {
            Log.w(TAG, "Color " + colorName + " not found. Using primaryColor")
            resId = R.color.primary;
        }

        val myColor = resources.getColor(resId)
        // Colors from resources carry alpha in the top byte, which the mask drops. For example,
        // opaque red 0xFFFF0000 gives 0xFF0000 and half-transparent red 0x80FF0000 too. Opaque
        // black becomes 0.
        var rgb = myColor and 0xFFFFFF
        var hex = Integer.toHexString(rgb)

        var fullColor = "000000"

        try {
            // Example: 0x00FF00 gives hex "ff00"; substring(4) of "000000" is "00", so the result
            // is "#00ff00".
            if (hex.length> fullColor.length) {
                fullColor = hex
            } else {
                fullColor = fullColor.substring(hex.length)
                fullColor += hex
            }

            fullColor = "#$fullColor"
        } catch (e: Exception) {
            fullColor = "#000000"
            Log.e(TAG, "getHTMLColor():: returning \"#000000\"")
            e.printStackTrace()
        }

        return fullColor
    }

    // FIREBASE ANALYTICS METHODS
    fun firebaseScreen(name: String?) {
        // Null names are skipped rather than sent.
        if (name != null) {
            mFirebaseAnalytics?.setCurrentScreen(this, name, null)
        }
    }

    fun firebaseEvent(name: String, vararg values: Pair<String, String?>) {
        // The bundler builds the event from the name and pairs; a null event name is sent as "".
        val event = ACFirebaseEventBundler.from(name, *values)
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics?.logEvent(event.name ?: "", event.bundle)
        }
    }

    fun customFirebaseEvent(name: String, bundle : Bundle?){
        // A null bundle is sent as an empty one.
        mFirebaseAnalytics?.logEvent(name, bundle ?: Bundle())
    }

    fun gotoNavigationPos(pos: Int) {
        // A position with no element does nothing, not even the highlight.
        val data: ACActionElement? = nav?.get(pos);
        if(data != null) {
            val action = data.action?.getSubclassAction();
            action?.execute();

            // Highlighting follows the action so nav, drawer and tabs all show the new position.
            highlightNavigationPos(pos);
        }
    }

    /**
     * Keeps all three in step; calling it alone marks a position without running its action.
     */
    fun highlightNavigationPos(pos: Int) {
        nav?.setSelectedPos(pos);
        drawer?.highlight(pos);
        tabBar?.highlight(pos);
    }

    fun setFirstLaunch() {
        // Only in memory; the stored preference is already false from onCreate.
        isFirstLaunch = false;
    }

    companion object {
        private const val TAG = "ACHostActivity"
        const val SHARED_PREFS_NAME = "HostActivity"
        const val AC_NOTIFY_INTENT_ACTION = "ACNotify"
        const val PREFS_FIRST_KEY = "FirstLaunch"
        protected const val PREFS_UNLOCK_KEY = "Unlock"

        /**
         * Values accepted by getIcon and setRightNavIcon to pick an icon map and font.
         */
        const val ICONSET_FONTAWESOME = 2000
        const val ICONSET_IONICONS = 2001
        const val ICONSET_ACMEDICALFONT = 2002
    }

    fun gotoNotificationSettings() {
        val intent = Intent()
        // The extras cover both older Settings apps, which read app_package and app_uid, and newer
        // ones, which read the android.provider extra.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("app_package", packageName)
        intent.putExtra("app_uid", applicationInfo.uid)
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        startActivity(intent)
    }

    fun setBadgeText (text: String) {
        leftNavBadge?.setText(text);

        // Empty text makes the badge INVISIBLE, keeping its space in the layout, rather than GONE.
        if (text.length > 0) {
            leftNavBadge?.visibility = View.VISIBLE;
        } else {
            leftNavBadge?.visibility = View.INVISIBLE;
        }
    }

    val notificaitonsEnabled: Boolean get() {
        // Read fresh on every access, so the snapshots in onCreate and onPause capture the current
        // setting.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    override fun attachBaseContext(newBase: Context) {
        try {
            // Views are wrapped for font inflation only when the app defines a non-empty
            // defaultFontPath string; a missing resource falls back to the plain context.
            val result = newBase.getResources().getString(R.string.defaultFontPath)
            super.attachBaseContext(if (("" != result)) ViewPumpContextWrapper.wrap(newBase) else newBase)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            super.attachBaseContext(newBase)
        }
    }

    fun subscribeToTopic(topic: String) {
        // The listener runs on success and failure alike and the task is not checked, so the event
        // is logged either way.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    firebaseEvent("subscribe_to_topic", "topic" to topic)
                }
    }

    fun unsubscribeToTopic(topic: String) {
        // As with subscribing, the event is logged on completion whatever the outcome.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener { task ->
                    firebaseEvent("unsubscribe_to_topic", "topic" to topic)
                }
    }

}
