/*
 * Robolectric tests that drive the app's health profile screens through a real host activity, from
 * the saved profiles file to the screens and back. Each test first calls start, which signs the
 * app, marks the disclaimer as accepted and the first launch as done, and optionally writes
 * profiles.json before the activity is built, so the app loads those profiles when it starts.
 * Steps then go through helpers that run a menu tile's action, tap views or list rows, and click
 * dialog buttons. After each step the main looper is idled so fragment transactions and dialogs
 * settle. Results are checked on the visible fragment, on the shown dialogs and toasts, on the
 * intents the activity started, and by reading profiles.json back from disk.
 */
package com.velvetro.ccframework.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.melvomex.android.Childrenspgh.HostActivity
import com.melvomex.android.Childrenspgh.signApp
import com.velvetro.ccframework.R
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMedDataSource
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIPersonDataSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    /** The phone's contacts: one contact, "Dr. Lee", with one number. */
    class Contacts : ContentProvider() {
        /**
         * Returning true reports the provider as created; the test registers it under the contacts
         * authority so the app's contact lookups reach it.
         */
        override fun onCreate() = true
        /**
         * A path starting with /data/phones gets a single-column cursor with one phone number; any
         * other query gets one contact row with id 7 and has_phone_number set to 1, which is
         * enough for the pick-a-contact flow to find a name and then ask for the number.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            if (uri.path!!.startsWith("/data/phones")) MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("412-555-0100")) }
            else MatrixCursor(arrayOf("_id", "display_name", "has_phone_number")).apply { addRow(arrayOf("7", "Dr. Lee", "1")) }
        /**
         * The rest of the provider is not used by the tests and returns null or zero.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: HostActivity
    /**
     * A complete profile with id K1 and empty medication and provider lists; tests pass it to
     * start or alter it with replace before saving it.
     */
    private val kim = """{"id":"K1","name":"Kim","birthdate":"2015--05--01","year":2015,"month":5,"day":1,"gender":"Female",
        "self":false,"complete":true,"medications":[],"providers":[]}"""

    /**
     * Runs every task posted to the main looper, so fragment transactions, dialog shows and saves
     * finish before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A later start (disclaimer accepted), with the given profiles.json already saved. */
    private fun start(vararg profiles: String): HostActivity {
        // Signing and the preferences must be in place before the activity is built, because the
        // activity reads them on start to decide whether to show the disclaimer and first-launch
        // screens.
        signApp()
        app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        // The profiles file is written only when profiles are given; with none, no file exists,
        // which the legacy import tests rely on.
        if (profiles.isNotEmpty()) File(app.filesDir, "userdata").apply { mkdirs() }
            .resolve("profiles.json").writeText("""{"profiles":[${profiles.joinToString(",")}]}""")
        // setup moves the activity through create, start and resume, so it reads the profiles file
        // here.
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        idle()
        return host
    }

    /**
     * The fragment currently in the content frame; the non-null assertion makes a test fail at
     * once if nothing is shown there.
     */
    private fun top() = host.supportFragmentManager.findFragmentById(R.id.content_frame)!!
    private fun <T : View> view(id: Int): T = top().requireView().findViewById(id)
    private fun tap(id: Int) { view<View>(id).performClick(); idle() }
    /**
     * Reads the file from disk on every call, so assertions see only what the app actually
     * persisted and not its in-memory state.
     */
    private fun saved() = JSONObject(File(host.filesDir, "userdata/profiles.json").readText()).getJSONArray("profiles")
    private fun savedProfile(i: Int = 0) = saved().getJSONObject(i)

    private fun tile(title: String) {
        // Finds the element by title in the first section of the navigation menu and executes its
        // action directly, without needing a tile view on screen.
        host.navMenu!!.sections!![0].elements!!.first { it.title == title }.makeCCAction(host).getSubclassAction().execute()
        idle()
    }

    private fun tapRow(list: ListView, pos: Int) {
        // A fresh row view is built from the adapter for the click, because the list is not laid
        // out in the test and has no child views.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos)); idle()
    }

    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list)!! }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Clicks the positive or negative button of the most recent dialog, which must be a
     * MaterialDialog or the cast fails.
     */
    private fun materialButton(positive: Boolean) {
        (ShadowDialog.getLatestDialog() as MaterialDialog).view.findViewById<View>(
            if (positive) com.afollestad.materialdialogs.R.id.md_button_positive else com.afollestad.materialdialogs.R.id.md_button_negative).performClick()
        idle()
    }

    private fun openKim() {
        // Opens the first row of the profile list, so callers must have saved the wanted profile
        // first.
        tile("Health Profiles"); tapRow(view(R.id.list), 0)
    }

    @Test
    fun listShowsProfilesAndCreateSavesOrRefusesOrCancels() {
        // Starts with a single incomplete profile, so the new profile added later lands at index
        // 1.
        start("""{"id":"A1","name":"Alex","year":1850,"month":1,"day":1,"complete":false}""")
        tile("Health Profiles")
        assertTrue(top() is CCFragProfileList)
        // The privacy policy button starts an activity whose data is the URL from the app config.
        tap(R.id.btn_privacy_policy)
        assertEquals(host.ccAppConfig!!.privacy_policy_url, shadowOf(host).nextStartedActivity.dataString)

        tap(R.id.btn_add)
        assertTrue(top() is CCFragProfile)
        tap(R.id.btn_save)                                   // no name, date or gender: refused
        assertEquals(View.VISIBLE, view<View>(R.id.name_warning).visibility)
        // The refused save leaves the file with only the starting profile.
        assertEquals(1, saved().length())

        view<EditText>(R.id.name_edit).setText("Sam")
        tap(R.id.date_of_birth)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())   // no future dates
        // The test expects the saved year, month and day to equal these three arguments exactly.
        picker.updateDate(2018, 3, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        tap(R.id.female_button)
        view<Switch>(R.id.set_primary_edit).isChecked = true
        tap(R.id.btn_save)
        // A new profile is appended after the existing one, so it is read at index 1.
        val sam = savedProfile(1)
        assertEquals(listOf("Sam", "Female", true, true, 2018, 3, 7), listOf(sam.getString("name"), sam.getString("gender"),
            sam.getBoolean("self"), sam.getBoolean("complete"), sam.getInt("year"), sam.getInt("month"), sam.getInt("day")))

        // Back returns from the editor to the profile list, which is rebuilt with both profiles.
        host.onBackPressed(); idle()
        val rows = rows(view(R.id.list))
        // The profile marked as primary is labelled with a "(Me)" suffix.
        assertEquals(listOf("Alex", "Sam (Me)"), rows.map { text(it, R.id.text) })
        // The disclosure column shows a warning icon for the incomplete profile and an arrow for
        // the complete one.
        assertEquals(listOf(host.getIcon(2000, "fa-exclamation-circle"), host.getIcon(2000, "fa-angle-right")),
            rows.map { text(it, R.id.disclosure) })

        tap(R.id.btn_add)
        view<EditText>(R.id.name_edit).setText("Pat")
        // Cancel returns to the list without saving, so the typed name is dropped and the count
        // stays at 2.
        tap(R.id.btn_cancel)
        assertTrue(top() is CCFragProfileList)
        assertEquals(2, saved().length())

        tapRow(view(R.id.list), 0)                           // Alex, incomplete: renamed, dated and gendered
        view<EditText>(R.id.name_edit).setText("Alexis")
        tap(R.id.date_of_birth)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        tap(R.id.male_button)
        tap(R.id.btn_save)
        // Once name, date and gender are all set, saving marks the profile as complete.
        assertEquals(listOf("Alexis", "Male", true), savedProfile(0).let { listOf(it.getString("name"), it.getString("gender"), it.getBoolean("complete")) })
    }

    @Test
    fun editSavesChangesAsksBeforeDiscardingAndRemoveDeletes() {
        start(kim)
        openKim()
        assertEquals("Kim", view<EditText>(R.id.name_edit).text.toString())
        // The editor sets the toolbar's centre title.
        assertEquals("Health Profile", host.findViewById<TextView>(com.velvetro.acframework.R.id.center_nav).text.toString())

        view<EditText>(R.id.name_edit).setText("Kimberly")
        // The toolbar's back icon, pressed with an unsaved edit, shows a confirmation dialog
        // instead of leaving.
        host.findViewById<View>(com.velvetro.acframework.R.id.left_nav_icon).performClick(); idle()
        materialButton(positive = false)                     // "Discard your changes?" -> Cancel: stays
        assertTrue(top() is CCFragProfile)
        tap(R.id.btn_save)
        // After the confirmation is cancelled, save writes the edit and shows a toast.
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast())
        assertEquals("Kimberly", savedProfile().getString("name"))

        view<EditText>(R.id.name_edit).setText("Kit")
        host.findViewById<View>(com.velvetro.acframework.R.id.left_nav_icon).performClick(); idle()
        materialButton(positive = true)                      // Discard: leaves unsaved
        assertTrue(top() is CCFragProfileList)
        assertEquals("Kimberly", savedProfile().getString("name"))

        tapRow(view(R.id.list), 0)
        // Removing asks for confirmation; accepting deletes the profile from the file and returns
        // to the list.
        tap(R.id.btn_remove_profile)
        materialButton(positive = true)
        assertTrue(top() is CCFragProfileList)
        assertEquals(0, saved().length())
    }

    @Test
    fun doctorSlotSelectsFromContactsCallsAndRemoves() {
        // The provider is registered before the activity starts, and the permission is granted so
        // the app may query contacts.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        start(kim)
        openKim()
        tap(R.id.doctors_and_dentists)
        assertTrue(top() is CCFragDoctorsSpecialists)
        // An empty doctor slot shows placeholder text.
        assertEquals("Select a contact", view<TextView>(R.id.doctor_name).text.toString())

        // Taps a slot and then a button in the alert it opens; what btn1 and btn2 do depends on
        // whether the slot already holds a contact.
        fun slotDialog(slot: Int, button: Int) {
            tap(slot)
            ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(button).performClick(); idle()
        }
        slotDialog(R.id.btn_doctor, R.id.btn1)               // "Select from Contacts"
        // Picking a contact starts an activity for a result, which the test answers next.
        val pick = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The returned URI carries contact id 7; the app queries the provider for the name and
        // then for the phone number, and saves both as a PRIMARYCARE provider.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        idle()
        val doctor = savedProfile().getJSONArray("providers").getJSONObject(0)
        assertEquals(listOf("PRIMARYCARE", "Dr. Lee", "412-555-0100"), listOf(doctor.getString("type"), doctor.getString("name"), doctor.getString("phone")))
        assertEquals("Dr. Lee", view<TextView>(R.id.doctor_name).text.toString())

        // With the slot filled, btn1 dials the stored number.
        slotDialog(R.id.btn_doctor, R.id.btn1)               // "Call Dr. Lee"
        assertEquals("tel:412-555-0100", shadowOf(host).nextStartedActivity.dataString)
        slotDialog(R.id.btn_doctor, R.id.btn2)               // "Remove"
        assertEquals(0, savedProfile().getJSONArray("providers").length())
        assertEquals("Select a contact", view<TextView>(R.id.doctor_name).text.toString())

        // With the dentist slot empty, btn2 starts an insert-contact activity.
        slotDialog(R.id.btn_dentist, R.id.btn2)              // "Create a Contact"
        assertEquals(Intent.ACTION_INSERT, shadowOf(host).nextStartedActivity.action)
        // The main menu button goes back to the tile menu.
        tap(R.id.btn_main_menu)
        assertTrue(top() is CCFragTileMenu)
    }

    @Test
    fun medicationsAddFromTheMenuAndRemoveFromTheProfileAreSaved() {
        start(kim)
        // The Medications tile first lists profiles, and the chosen row's id is passed on to the
        // medications screen.
        tile("Medications")
        tapRow(view(R.id.list), 0)                           // Kim
        assertTrue((top() as CCFragMedsRoot).healthProfileId == "K1")
        tap(R.id.btn_add_med)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.med_name).setText("Amoxicillin")
        dialog.findViewById<EditText>(R.id.med_dosage).setText("5 ml")
        // The positive button saves the typed name and dosage into the chosen profile's medication
        // list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val med = savedProfile().getJSONArray("medications").getJSONObject(0)
        assertEquals(listOf("Amoxicillin", "5 ml"), listOf(med.getString("name"), med.getString("dosage")))

        // Going back to the root and reopening the profile checks that the saved medication
        // appears on the profile's own list.
        host.popToRoot(); idle()
        openKim()
        tap(R.id.meds_and_allergies)
        val list = view<ListView>(R.id.list)
        assertEquals(listOf("Amoxicillin"), rows(list).map { text(it, R.id.text) })
        tapRow(list, 0)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The neutral button removes the medication from the file and from the shown list's
        // adapter.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()   // Remove
        assertEquals(0, savedProfile().getJSONArray("medications").length())
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun callDoctorDialsTheChosenProfilesDoctor_callDentistSaysNoneIsStored() {
        // The stored profile gets one PRIMARYCARE provider and no dentist.
        start(kim.replace(""""providers":[]""", """"providers":[{"type":"PRIMARYCARE","name":"Dr. Lee","phone":"4125550100"}]"""))
        // The actions read the chosen profile from the encounter, so its id and name must be set
        // before they run.
        host.encounter.healthProfileId = "K1"                // chosen in the symptom checker
        host.encounter.name = "Kim"
        // Builds an action from JSON holding only its type and returns its subclass action.
        fun action(type: String) = CCAction(host).apply { fromJSON(JSONObject("""{"type":"$type"}""")) }.subclassAction

        // With a stored doctor, execute returns true and dials that doctor's number.
        assertTrue(action("callDoctor").execute())
        assertEquals("tel:4125550100", shadowOf(host).nextStartedActivity.dataString)
        // With no dentist stored, execute returns false, starts nothing and explains in a toast,
        // using the encounter's name.
        assertFalse(action("callDentist").execute())
        assertNull(shadowOf(host).nextStartedActivity)
        assertEquals("No dentist is stored in Kim's health profile. Add one under Health Profiles, Doctors & Dentists.",
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firstStartImportsLegacyPeopleWithMedicationsAsProfiles() {
        // The legacy people and medication tables are filled before the first start, which
        // triggers the one-time import.
        val people = SCIPersonDataSource(app)
        val maui = people.createRow("Maui")
        people.createRow("Moana")                            // no medications: not imported
        people.setAllergy(maui, "Peanuts")
        SCIMedDataSource(app).createRow(SCIMed().apply { id = 1; perId = maui; name = "Albuterol"; dosage = "2 puffs" })
        // No profiles file is written, so the only profiles come from the import.
        start()
        assertEquals(1, saved().length())
        val p = savedProfile()
        // An imported profile carries its allergy and medications but is not complete, because it
        // has no birth date or gender.
        assertEquals(listOf("Maui", "Peanuts", false, "Albuterol"), listOf(p.getString("name"), p.getString("allergies"),
            p.getBoolean("complete"), p.getJSONArray("medications").getJSONObject(0).getString("name")))
        // The import records in preferences that it has run.
        assertTrue(app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).getBoolean("hasRunMedImport", false))

        Robolectric.buildActivity(HostActivity::class.java).setup(); idle()   // only once
        assertEquals(1, saved().length())
    }

    @Test
    fun firstStartWithoutLegacyDataAddsNothingAndSetsTheFlag() {
        // With no legacy people the import adds nothing, but it still records that it has run.
        start()
        assertEquals(0, saved().length())
        assertTrue(app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).getBoolean("hasRunMedImport", false))
    }
}
