/*
 * Runs in one of two modes chosen by healthProfileId. In list mode it fills the profile list and a
 * dosage list whose rows open a dosage special topic; in profile mode it shows that profile's
 * medications, its allergies text and an add button. refresh, called on every resume, reloads the
 * whole profile list from storage and rebuilds the adapter. Edits change the in-memory profile,
 * and save then writes it back through the list together with the current allergies text.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCDosageAdapter
import com.velvetro.ccframework.adapter.sc.CCMedAdapter
import com.velvetro.ccframework.adapter.sc.CCProfileListAdapter
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCDosage
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.util.CCNumberUtil

/**
 * Medications (view "CCMedications"). Without a profile it lists the health profiles, each opening
 * its own medications, and the dosage tables. With a profile (healthProfileId) it lists that
 * profile's medications and allergies: a medication is added, changed or removed in a dialog, and
 * every change is saved with the profile.
 */
class CCFragMedsRoot : CCBaseFragment() {

    /**
     * Null selects list mode. Set it before the view is created, since onCreateView picks the
     * visible groups and the title from it.
     */
    var healthProfileId: String? = null

    /**
     * Reloaded by every refresh; all profile changes are written back through it.
     */
    private var healthProfileList: SCEHealthProfileList? = null
    /**
     * Set only in profile mode, by refresh, when the id is found. The dialog and onPause do
     * nothing while it is null.
     */
    private var healthProfile: SCEHealthProfile? = null
    private var list: ExpandableHeightListView? = null
    private var msgTop: TextView? = null
    private var allergiesEdit: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val root = inflater.inflate(R.layout.ac_frag_meds_root, container, false)
        val host = ccHost ?: return root
        list = root.findViewById(R.id.list)
        list?.isExpanded = true
        msgTop = root.findViewById(R.id.msg_top)
        allergiesEdit = root.findViewById(R.id.allergies_edit)
        val isProfile = healthProfileId != null
        root.findViewById<View>(R.id.group_profile).visibility = if (isProfile) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.group_dosages).visibility = if (isProfile) View.GONE else View.VISIBLE
        if (title.isBlank()) title = host.getString(if (isProfile) R.string.title_meds_allergies else R.string.title_medications)

        if (isProfile) {
            val addIcon = root.findViewById<TextView>(R.id.btn_add_med_icon)
            addIcon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            addIcon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-plus-circle")
            root.findViewById<View>(R.id.btn_add_med).setOnClickListener { showMedicationDialog(null) }
        } else {
            val dosages = host.scContentProvider?.getDosages(host.isPeds) ?: emptyList()
            val dosageAdapter = CCDosageAdapter(inflater, host)
            // Each dosage row carries its list index as id and the SCDosage itself as the object
            // the click handler reads back.
            dosageAdapter.setRowValues(dosages.mapIndexed { i, d -> CCRowData(d.title ?: "", i).setObject(d) })
            val dosageList = root.findViewById<ExpandableHeightListView>(R.id.list_dosages)
            dosageList.adapter = dosageAdapter
            dosageList.isExpanded = true
            // A click builds a show-view action with template "specialtopic" and the dosage's
            // short title, then pushes a dosage-type CCFragSpecialTopic for the dosage's id.
            dosageList.setOnItemClickListener { _, _, position, _ ->
                val dosage = dosageAdapter.getRowDataObject(position) as? SCDosage ?: return@setOnItemClickListener
                val action = ACShowViewAction(host)
                action.template = "specialtopic"
                action.title = dosage.shortTitle
                val frag = CCFragSpecialTopic()
                frag.resource = dosage.id
                frag.type = CCFragSpecialTopic.TYPE_DOSAGE
                frag.analyticsScreen = host.getString(R.string.analytics_screen_dosage_table)
                frag.showViewAction = action
                host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val host = ccHost ?: return
        // Loaded before the list-view check, so healthProfileList is current for saving even when
        // no list view exists.
        healthProfileList = SCEHealthProfileList().also { it.load(host) }
        val listView = list ?: return
        if (healthProfileId == null) {
            val adapter = CCProfileListAdapter(layoutInflater, host)
            // Row ids come from the hash of the profile id, or 0 for a null id, and the profile
            // itself is the row object.
            adapter.setRowValues(healthProfileList!!.profiles.map { CCRowData(it.name ?: "", it.id?.hashCode() ?: 0).setObject(it) })
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                val profile = adapter.getRowDataObject(position) as? SCEHealthProfile ?: return@setOnItemClickListener
                val frag = CCFragMedsRoot()
                frag.healthProfileId = profile.id
                // The same fragment class, pushed with the chosen id, opens in profile mode.
                host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
            // An empty adapter switches the top message from choosing a profile to saying there
            // are none.
            msgTop?.text = host.getString(if (adapter.count > 0) R.string.msg_meds_choose_profile else R.string.msg_meds_no_profiles)
        } else {
            // If no stored profile matches the id, the screen keeps its previous contents and
            // healthProfile keeps its last value.
            val profile = healthProfileList?.getHealthProfile(healthProfileId) ?: return
            healthProfile = profile
            msgTop?.text = host.getFlexibleString(R.array.with_context_medications, profile)
            // The box is reset from storage on every resume. Typed text is kept only because
            // onPause saved it before leaving.
            allergiesEdit?.setText(profile.allergies)
            val adapter = CCMedAdapter(layoutInflater, host)
            adapter.setRowValues(profile.medications.map { CCRowData(it.name ?: "", it.id?.hashCode() ?: 0).setObject(it) })
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                showMedicationDialog(adapter.getRowDataObject(position) as? SCEMedication)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The allergies are saved when the screen is left.
        val profile = healthProfile ?: return
        val allergies = allergiesEdit?.text?.toString() ?: return
        // Compares against the stored text, with null counted as empty, so leaving without edits
        // writes nothing.
        if (allergies != (profile.allergies ?: "")) save(profile)
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(title)
    }

    private fun save(profile: SCEHealthProfile) {
        val host = ccHost ?: return
        // The current allergies text is saved along with every medication change, not only on
        // pause.
        allergiesEdit?.text?.toString()?.let { profile.allergies = it }
        // The profile is written into the list, and the whole list is then saved through the host.
        healthProfileList?.updateHealthProfile(profile)
        healthProfileList?.save(host)
    }

    /**
     * Adds a medication (med null) or changes or removes the given one.
     */
    private fun showMedicationDialog(med: SCEMedication?) {
        val host = ccHost ?: return
        val profile = healthProfile ?: return
        val v = host.layoutInflater.inflate(R.layout.ac_dialog_medication, null)
        // The six boxes, in this order, line up with values[0..5] and the medication properties
        // below; the name is index 0.
        val fields = listOf(R.id.med_name, R.id.med_dosage, R.id.med_strength, R.id.med_frequency, R.id.med_rx_number, R.id.med_notes)
                .map { v.findViewById<EditText>(it) }
        if (med != null) {
            // When editing, each box is prefilled from the medication, and a null property leaves
            // its box empty.
            listOf(med.name, med.dosage, med.strength, med.frequency, med.rx_number, med.notes).forEachIndexed { i, s -> fields[i].setText(s) }
        }
        val builder = AlertDialog.Builder(host)
                .setTitle(if (med == null) R.string.title_add_medication else R.string.title_medication)
                .setView(v)
                .setNegativeButton(R.string.alert_btn_cancel, null)
                .setPositiveButton(R.string.alert_btn_save) { _, _ ->
                    val values = fields.map { it.text.toString() }
                    // A blank name closes the dialog with nothing saved.
                    if (values[0].isBlank()) return@setPositiveButton
                    // A new medication gets a fresh id from CCNumberUtil. An existing one keeps
                    // its id and is changed in place before updateMedication.
                    val m = med ?: SCEMedication().also { it.id = CCNumberUtil.generateId() }
                    m.name = values[0]; m.dosage = values[1]; m.strength = values[2]
                    m.frequency = values[3]; m.rx_number = values[4]; m.notes = values[5]
                    if (med == null) profile.addMedication(m) else profile.updateMedication(m)
                    save(profile)
                    // refresh reloads the list from storage, so the screen shows what was just
                    // written.
                    refresh()
                }
        if (med != null) {
            // Remove is offered only for an existing medication; it saves and refreshes the same
            // way as an edit.
            builder.setNeutralButton(R.string.alert_btn_remove) { _, _ ->
                profile.removeMedication(med)
                save(profile)
                refresh()
            }
        }
        builder.show()
    }
}
