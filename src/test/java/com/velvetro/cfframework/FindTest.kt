/*
 * Drives HostActivity's find-a-doctor, find-a-location and favourites screens under Robolectric by
 * finding shown text and tapping it, as a user would. The companion object starts the local HTTPS
 * server once for the class. Each test calls start() first, which saves the launch flags, sets a
 * last known GPS fix and builds a fresh activity. Loads finish asynchronously, so no assertion
 * follows an action directly. until() polls a condition while it advances the paused main looper,
 * and shown(), results() and dialogRows() wait through it before reading the screen.
 */
package com.velvetro.cfframework

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFacilitySearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

/** Find a doctor and find a location from the tile menu, against the stand-in directory server. */
@RunWith(RobolectricTestRunner::class)
class FindTest {
    companion object {
        /**
         * Each BindException waits 5 s before the next try, so the 120 tries can wait up to 10
         * minutes. Any other exception from StubServer.start propagates and fails the whole class.
         */
        @BeforeClass @JvmStatic fun startServer() {
            // Other runs on this machine may hold the port for a while.
            for (i in 1..120) try { return StubServer.start(StubServer.DEFAULT_PORT) } catch (e: java.net.BindException) { Thread.sleep(5000) }
        }
        /**
         * Stops the server after the last test of the class, which frees the port for the next
         * run's retry loop.
         */
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    /**
     * Read on each use rather than stored, because Robolectric sets up a new application for each
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start(). Every screen helper reads through it, so calling any of them before start()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var host: HostActivity

    /** A second start (disclaimer accepted), with the phone's last known location in Riverton. */
    private fun start() {
        signApp()
        // commit() writes synchronously, so the flags are on disk before the activity is built two
        // statements later.
        app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        // The fix is stamped with the current time. Its coordinates are what the search's lat and
        // lon must start with later (40.52 and -80.01).
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.523; longitude = -80.015; time = System.currentTimeMillis() })
        // setup() takes the activity through create, start and resume and makes it visible. idle()
        // then runs whatever that posted to the main looper.
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        idle()
    }

    /**
     * Each of the six rounds sleeps 10 ms of real time, so background threads can post, then
     * advances the looper 50 ms, which is 300 ms of looper time per call. It waits for no
     * condition, so network results are awaited through until().
     */
    private fun idle() = repeat(6) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Checks done() before each wait, so a condition that is already true returns at once.
     * Otherwise it sleeps 20 ms and advances the looper 50 ms per round, and after 30 s it fails
     * with an AssertionError naming what it waited for. Exceptions thrown by done() are not
     * caught.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("waited for $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * The !! throws NullPointerException when the frame is empty. until() does not catch it, so a
     * wait that starts before the first fragment fails instead of retrying.
     */
    private fun top(): Fragment = host.supportFragmentManager.findFragmentById(R.id.content_frame)!!
    /**
     * reified lets both the is-check and the failure message use T at run time.
     */
    private inline fun <reified T : Fragment> shown(): T { until("${T::class.simpleName}") { top() is T }; return top() as T }
    /**
     * ShadowDialog keeps every dialog shown so far, in order of showing. Filtering to those still
     * showing and reversing puts the newest first, so tap() prefers it.
     */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
    /**
     * Depth-first, root first. A view that is not a ViewGroup yields just itself.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * A hidden view reads as "", so a field the screen hides compares equal to an empty string
     * instead of stale text.
     */
    private fun text(id: Int) = top().requireView().findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }

    /** Taps what shows [label]: in a dialog first, else in the screen's own view. */
    private fun tap(label: String) {
        // Roots are searched newest dialog first, then the screen. The first shown TextView whose
        // whole text equals the label wins, in depth-first order.
        val v = (dialogs().mapNotNull { it.window?.decorView } + top().requireView()).firstNotNullOfOrNull { r ->
            all(r).firstOrNull { it is TextView && it.isShown && it.text.toString() == label } } ?: throw AssertionError("no \"$label\" shown")
        // Walks up from the matched text to the first view that can take the tap. A view with a
        // click listener is clicked, a row of an AdapterView gets an item click, and a
        // RecyclerView row gets a touch. If no ancestor qualifies, the walk ends at the root and
        // nothing is tapped.
        var p: View? = v
        while (p != null) {
            val parent = p.parent
            if (p.hasOnClickListeners()) { p.performClick(); break }
            if (parent is AdapterView<*>) { parent.performItemClick(p, parent.getPositionForView(p), 0); break }
            if (parent is RecyclerView) { touch(parent, p); break }
            p = parent as? View
        }
        idle()
    }

    /**
     * The centre is in the RecyclerView's own coordinates, because left and top are relative to
     * the row's parent. holdMs of looper time passes between down and up, and the favourites test
     * passes 1000 so that a long press can fire.
     */
    private fun touch(rv: RecyclerView, row: View, holdMs: Long = 0) {
        val x = row.left + row.width / 2f; val y = row.top + row.height / 2f; val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        // The up event keeps down time t and takes its event time after the hold, so the gesture
        // lasts holdMs.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Waiting for the tile menu first keeps the tap from being tried against another screen still
     * on top.
     */
    private fun tile(title: String) { until("tile menu") { top() is CCFragTileMenu }; tap(title) }
    /**
     * idle() lets the back navigation take effect before the next check.
     */
    private fun back() { host.onBackPressed(); idle() }

    /** A lookup dialog's rows once the server's list has arrived. */
    private fun dialogRows(): List<String> {
        // This is a lambda, so each use looks the ListView up again among the dialogs showing at
        // that moment. firstNotNullOf throws if none of them has one.
        val list = { dialogs().firstNotNullOf { it.findViewById<ListView?>(R.id.list_view) } }
        until("the dialog's list") { list().adapter.count > 0 }
        // Each row is built through the adapter's getView with no recycled view, so every row is
        // read even if the ListView has not laid it out.
        return (0 until list().adapter.count).map { list().adapter.getView(it, null, list()).findViewById<TextView>(R.id.text).text.toString() }
    }

    /**
     * The zip field is looked up only after the Location tap has idled, so it comes from the
     * dialog that tap opened.
     */
    private fun chooseZip(zip: String) {
        tap("Location")
        dialogs().firstNotNullOf { it.findViewById<EditText?>(R.id.zip_edit) }.setText(zip)
        tap("Use this zip code")
    }

    /** The system's permission dialog, asked for [permission], is answered. */
    private fun answer(permission: String, allow: Boolean) {
        // Answers the last request the shadow activity recorded, which the action just before must
        // have made. The assertion fails if that request did not include the permission.
        val req = shadowOf(host).lastRequestedPermission
        assertTrue(permission in req.requestedPermissions)
        // Only an allow is also granted on the application, so later permission checks agree with
        // the answer and a refusal leaves the permission denied.
        if (allow) shadowOf(app).grantPermissions(*req.requestedPermissions)
        val grants = IntArray(req.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The answer is delivered as the result of the intent the request started, with names and
        // grant results under the platform's request-permissions extra keys.
        shadowOf(host).receiveResult(launched(), Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants))
        idle()
    }

    private fun list(): RecyclerView = top().requireView().findViewById(R.id.rv)
    /**
     * Reads the title in adapter position 0, or "" while that row has no bound holder, for example
     * when it has scrolled away. This is why results() scrolls to the top before each check.
     */
    private fun header() = (list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.title)?.text ?: "").toString()
    /**
     * Only views currently laid out in the list are seen, in layout order. Rows scrolled off are
     * missing, which is why row() scrolls.
     */
    private fun rows(id: Int) = all(list()).filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }
    private fun results(what: String) {
        // Done once the header is non-empty and no longer starts with Searching. The assertion
        // then checks the exact text, for example "25 of 40".
        until("results") { list().scrollToPosition(0); !header().startsWith("Searching") && header() != "" }
        assertEquals(what, header())
    }
    private fun row(title: String) {
        // Runs 31 checks. Each check that does not yet find the title among the laid-out names
        // scrolls 200 px and idles, and once the title shows the rest do nothing. tap() fails if
        // it never showed.
        for (i in 0..30) if (title !in rows(R.id.txtName)) { list().scrollBy(0, 200); idle() }
        tap(title)
    }
    /**
     * Takes and removes the most recent intent the activity started. This is null when none is
     * pending.
     */
    private fun launched() = shadowOf(host).nextStartedActivity

    /**
     * Reads the same data file the server answers from, relative to the working directory, so the
     * dialog rows are compared with the file itself.
     */
    private fun directory() = JsonParser.parseString(File("stubs/data/directory.json").readText()).asJsonObject

    @Test
    fun findADoctorFormTakesEachChoiceSearchesWithThemAndMainMenuReturns() {
        start()
        tile("Find a Doctor")
        // The name typed here reaches the view model as name, as checked after Search.
        shown<CFContactSearchFragment>().requireView().findViewById<EditText>(R.id.form_name_edit).setText("Carter")
        tap("Specialty")
        // The rows must equal the file's specialty descriptions, in file order.
        assertEquals(directory().getAsJsonArray("specialties").map { it.asJsonObject.get("description").asString }, dialogRows())
        tap("General Pediatrics")
        tap("Insurance")
        assertEquals(directory().getAsJsonArray("insurances").map { it.asJsonObject.get("name").asString }, dialogRows())
        tap("Medical Assistance (Medicaid)")
        tap("City")
        // The server lists each facility city once, sorted.
        assertEquals(listOf("Hilltop", "Lakeview", "Meadowbrook", "Millbrook", "Riverton"), dialogRows())
        tap("Millbrook")
        // 15200 shows in the location field until Use my location below replaces it.
        chooseZip("15200")
        assertEquals(listOf("General Pediatrics", "Medical Assistance (Medicaid)", "Millbrook", "15200"),
            listOf(R.id.form_specialty_value, R.id.form_insurance_value, R.id.form_city_value, R.id.form_location_value).map { text(it) })
        tap("Location")
        tap("Use my location")
        // This test has not granted location beforehand, so Use my location asks for fine
        // location. Allowing it makes the field read "current location".
        answer(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals("current location", text(R.id.form_location_value))

        tap("Search")
        val query = ViewModelProvider(host).get(CFContactViewModel::class.java)
        // The view model holds codes rather than labels: PEDS for the specialty and 1 for the
        // insurance. zip is empty because choosing the current location replaced 15200.
        assertEquals(listOf("Carter", "PEDS", 1L, "Millbrook", ""), with(query) { listOf(name.value, specialty.value, insurance.value, city.value, zip.value) })
        // These values come from the fix set in start().
        assertTrue(query.lat.value!!.startsWith("40.52") && query.lon.value!!.startsWith("-80.01"))
        shown<CFContactResultsFragment>()
        results("1 of 1")
        assertEquals(listOf("Emily Carter, MD"), rows(R.id.txtName))
        assertEquals(listOf("General Pediatrics"), rows(R.id.txtSpecialty))
        // One decimal place, for example "2.4 miles from current location".
        assertTrue(rows(R.id.txtDistance).single().matches(Regex("\\d+\\.\\d miles from current location")))
        // Back returns to the still-filled form, and Main Menu then leads to the tile menu.
        back()
        shown<CFContactSearchFragment>()
        tap("Main Menu")
        shown<CCFragTileMenu>()
    }

    @Test
    fun resultsSaySearchingThenCountShowRowsPageOnceAtTheEndAndOpenTheProvider() {
        start()
        // Granted beforehand, so Use my location sets the location without a request and answer()
        // is not needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        tile("Find a Doctor")
        tap("Location")
        tap("Use my location")
        // The request waits until the header has been seen.
        val held = mutableListOf<Runnable>()
        // Every AsyncTask the app submits is parked in held instead of run, so the results screen
        // can be read while it still says Searching.
        ShadowPausedAsyncTask.overrideExecutor(Executor { held.add(it) })
        tap("Search")
        shown<CFContactResultsFragment>()
        assertEquals("Searching…", header())
        // reset() restores the normal executor for later tasks. The held tasks still have to be
        // started by hand.
        ShadowPausedAsyncTask.reset()
        // One request: a second first page arriving late would let the next page be appended twice.
        assertEquals(1, held.size)
        // Each held task runs on its own thread and posts its result to the main looper, which
        // results() advances.
        held.forEach { Thread(it).start() }
        results("25 of 40")
        val first = rows(R.id.txtName)
        assertTrue(rows(R.id.txtDistance).all { it.matches(Regex("\\d+\\.\\d miles from current location")) })
        assertEquals(rows(R.id.txtSpecialty).size, first.size)
        // 26 items: the header row plus the 25 rows of the first page, the server's default limit.
        assertEquals(26, list().adapter!!.itemCount)

        // Scrolled to the end (several scroll events each time), the next page is appended once.
        until("the next page") { repeat(3) { list().scrollBy(0, 100_000) }; list().adapter!!.itemCount > 26 }
        // The second page adds the remaining 15 rows.
        results("40 of 40")
        // Further scrolls past the end must not fetch again: 1 header + 40 rows = 41 items.
        repeat(3) { list().scrollBy(0, 100_000); idle() }
        assertEquals(41, list().adapter!!.itemCount)
        list().scrollToPosition(0)
        idle()
        // first[1] is the second row laid out before the next page arrived.
        row(first[1])
        shown<CFContactFragment>()
        until("the provider") { text(R.id.txtName) == first[1] }
    }

    @Test
    fun providerShowsDetailsCallsMapsAndTogglesFavourite() {
        start()
        tile("Find a Doctor")
        // An empty form still searches and fills the first page.
        tap("Search")
        shown<CFContactResultsFragment>()
        results("25 of 40")
        row("Emily Carter, MD")
        shown<CFContactFragment>()
        until("the provider") { text(R.id.txtName) == "Emily Carter, MD" }
        assertEquals(listOf("General Pediatrics", "412-555-0200", "100 Hillside Avenue\nMillbrook, PA 15200"),
            listOf(R.id.txtSpecialty, R.id.txtPhone, R.id.txtAddress).map { text(it) })
        // The photo loads after the text, so the check waits until a bitmap is set.
        until("the photo") { (top().requireView().findViewById<ImageView>(R.id.photo).drawable as? BitmapDrawable)?.bitmap != null }
        tap("Call")
        // The dial URI uses the phone text as shown.
        assertEquals("tel:412-555-0200", launched().dataString)
        tap("Map")
        // The map query joins the address lines with ", " where the screen shows a line break.
        assertEquals("geo:0,0?q=100 Hillside Avenue, Millbrook, PA 15200", launched().dataString)
        tap("Add to Favorites")
        // The favourite is kept by the provider's id, 1001 here.
        assertTrue(CFPrefsHelper(host).isFavorited(1001L))
        tap("Remove from Favorites")
        assertTrue(!CFPrefsHelper(host).isFavorited(1001L))
        // After removal the button label returns to the add text.
        assertEquals("Add to Favorites", text(R.id.btn_favorite))
    }

    @Test
    fun favoritesListSavedProvidersOpensOneAndForgetsARemovedOne() {
        start()
        tile("Find a Doctor")
        tap("Search")
        shown<CFContactResultsFragment>()
        results("25 of 40")
        // Each provider is opened, favourited and left with back, so both end up saved.
        for (name in listOf("Emily Carter, MD", "Victor Alvarez, MD")) {
            row(name)
            until("the provider") { top() is CFContactFragment && text(R.id.txtName) == name }
            tap("Add to Favorites")
            back()
        }
        // A second back leaves the results screen.
        back()
        tap("Favorites")
        shown<CFFavoritesFragment>()
        // Favorites keeps the order of adding: this provider was added first, although the other
        // sorts first by last name.
        assertEquals(listOf("Emily Carter, MD", "Victor Alvarez, MD"), rows(R.id.txtName))
        row("Victor Alvarez, MD")
        shown<CFContactFragment>()
        // Both fields must match, so the check waits past a partly filled detail screen.
        until("the provider") { text(R.id.txtName) == "Victor Alvarez, MD" && text(R.id.txtSpecialty) == "Cardiology" }
        back()
        // A long press offers to remove the favourite.
        val carter = all(list()).first { it is TextView && it.text.toString() == "Emily Carter, MD" }
        // Walks up from the name to the list's direct child, then holds it 1000 ms of looper time
        // so it counts as a long press.
        touch(list(), generateSequence(carter) { it.parent as? View }.first { it.parent == list() }, 1000)
        // tap() looks in the showing dialogs first, which is where this label is found.
        tap("Remove")
        assertEquals(listOf("Victor Alvarez, MD"), rows(R.id.txtName))
        back()
        // Reopening Favorites shows the removal was stored, not only dropped from the adapter.
        tap("Favorites")
        assertEquals(listOf("Victor Alvarez, MD"), rows(R.id.txtName))
    }

    @Test
    fun findALocationSearchesByCityAndZipAndTheLocationCallsMapsAndJoinsContacts() {
        start()
        // Granted beforehand, so Use my location asks for no permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        tile("Find a Location")
        shown<CFFacilitySearchFragment>()
        tap("City")
        // Waits for the city list before a city in it is tapped.
        dialogRows()
        tap("Riverton")
        tap("Location")
        // The zip chosen after the current location replaces it, so distances are measured from
        // 15090.
        tap("Use my location")
        chooseZip("15090")
        assertEquals(listOf("Riverton", "15090"), listOf(R.id.form_city_value, R.id.form_location_value).map { text(it) })
        tap("Search")
        shown<CFFacilityResultsFragment>()
        results("2 of 2")
        assertEquals(listOf("ExpressCare Riverside", "Riverside Pediatrics"), rows(R.id.txtName))
        assertEquals(listOf("2200 River Road, Riverton, PA 15090", "120 Water Street, Suite 200, Riverton, PA 15090"), rows(R.id.txtAddress))
        assertEquals(listOf("412-555-0221", "412-555-0120"), rows(R.id.txtPhone))
        // Ordered by distance from the zip's point: the first location is 0.0 miles away and the
        // second 0.3.
        val distances = listOf("0.0 miles from 15090", "0.3 miles from 15090")
        assertEquals(distances, rows(R.id.txtDistance))

        row("Riverside Pediatrics")
        until("the location") { top() is CFFacilityFragment && text(R.id.txtName) == "Riverside Pediatrics" }
        assertEquals(listOf("412-555-0120", "412-555-0129"), listOf(R.id.txtPhone, R.id.txtOtherPhone).map { text(it) })
        // Refused, the contact is not written and the search keeps its zip.
        tap("Add to Contacts")
        answer(Manifest.permission.WRITE_CONTACTS, false)
        // The shadow resolver records applied batch operations by authority, so an empty list
        // under the contacts authority means nothing was written.
        assertTrue(shadowOf(host.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty())
        back()
        assertEquals(distances, rows(R.id.txtDistance))

        row("ExpressCare Riverside")
        until("the location") { top() is CFFacilityFragment && text(R.id.txtName) == "ExpressCare Riverside" }
        // The server builds the wait text from the location's minutes.
        assertEquals(listOf("2200 River Road\nRiverton, PA 15090", "412-555-0221", "About 15 min wait", "0.0 miles from 15090"),
            listOf(R.id.txtAddress, R.id.txtPhone, R.id.txtWaitTime, R.id.txtDistance).map { text(it) })
        until("the photo") { (top().requireView().findViewById<ImageView>(R.id.photo).drawable as? BitmapDrawable)?.bitmap != null }
        tap("Call")
        assertEquals("tel:412-555-0221", launched().dataString)
        tap("Map")
        assertEquals("geo:0,0?q=2200 River Road, Riverton, PA 15090", launched().dataString)
        tap("Add to Contacts")
        // Allowing lets the insert go through. The joined string form of the operations is checked
        // for name, phone and address, and it doubles as the failure message.
        answer(Manifest.permission.WRITE_CONTACTS, true)
        val ops = shadowOf(host.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).joinToString { it.toString() }
        assertTrue(ops, "ExpressCare Riverside" in ops && "412-555-0221" in ops && "2200 River Road" in ops)
    }

    @Test
    fun anEmptyAnswerOrARefusalShowsNoResults() {
        start()
        tile("Find a Doctor")
        top().requireView().findViewById<EditText>(R.id.form_name_edit).setText("Zzz")
        tap("Search")
        // An empty answer still yields one item, the header reading "No results".
        results("No results")
        assertEquals(1, list().adapter!!.itemCount)

        // An unknown client: the directory refuses every call. (The view models read their config
        // through the application the lifecycle library keeps, the first of this JVM's tests.)
        val files = ViewModelProvider(host).get(CFContactViewModel::class.java).getApplication<android.app.Application>().filesDir
        // mkdirs creates the config folder if it is missing, under the application the view models
        // keep.
        val config = File(files, "config").apply { mkdirs() }.resolve("application.json")
        // The server has no client 9999, so authentication answers 401 and no directory call
        // succeeds.
        config.writeText("""{"client_id": "9999"}""")
        try {
            // finish() ends the current activity before start() builds another, so the searches
            // below run from a fresh launch.
            host.finish()
            start()
            tile("Find a Doctor")
            tap("Search")
            results("No results")
            back()
            tap("Main Menu")
            tile("Find a Location")
            tap("Search")
            results("No results")
        } finally {
            // Deleted in finally, so a failure above cannot leave the unknown client in place for
            // later tests in this JVM.
            config.delete()
        }
    }
}
