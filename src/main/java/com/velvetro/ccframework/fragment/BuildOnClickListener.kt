/*
 * Shows a two-button dialog when a doctor or dentist row is tapped. It inflates ac_dialog into an
 * AlertDialog and fills the title, icons and labels from a DialogContents, then hands the button
 * clicks to DialogBtn1ClickListener and DialogBtn2ClickListener. Each view it finds is stored in
 * an internal field of the fragment, so those fields always refer to the most recently opened
 * dialog. DialogBtn1ClickListener reads specialists, occupied and providerType back from this
 * object to decide what to do. If the host or the inflated layout is null, the tap does nothing.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * occupied and providerType are not read here. They are public so that DialogBtn1ClickListener can
 * read them, and occupied chooses between its pick-contact and call branches.
 */
internal class BuildOnClickListener(val specialists: CCFragDoctorsSpecialists,
                           private val dialogContents: CCFragDoctorsSpecialists.DialogContents,
                           val occupied: Boolean,
                           val providerType: SCEProvider.ProviderType) : View.OnClickListener {

    override fun onClick(v: View) {
        // The same builder is passed on to both button listeners along with the dialog it creates.
        val builder = AlertDialog.Builder(specialists.ccHost, R.style.dialog)
        val ccHost = specialists.ccHost
        if (ccHost != null) {
            val inflater = ccHost.layoutInflater
            // The layout is inflated with a null root, so the size of the dialog comes from the
            // window layout set below, not from the layout's own root params.
            val dialogLayout = inflater.inflate(R.layout.ac_dialog, null)
            if (dialogLayout != null) {
                builder.setView(dialogLayout)
                // The dialog is created before the buttons are wired because both button listeners
                // need the AlertDialog to dismiss it.
                val alertDialog = builder.create()
                val window = alertDialog.window
                window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window?.setGravity(Gravity.CENTER)
                // Each lookup overwrites the fragment's field, so a second tap replaces the
                // references to the first dialog's views.
                specialists.dialogTitle = dialogLayout.findViewById(R.id.title) as TextView?
                if (specialists.dialogTitle != null) {
                    specialists.dialogTitle!!.text = dialogContents.title
                }
                specialists.btn1Icon = dialogLayout.findViewById(R.id.btn1_icon) as TextView?
                if (specialists.btn1Icon != null) {
                    // getIcon(ACHostActivity.ICONSET_IONICONS, ...) returns ionicons glyphs, which need
                    // this typeface to show as icons.
                    specialists.btn1Icon!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("ionicons"))
                }
                if (specialists.btn1Icon != null) {
                    // The name in DialogContents, for example "ion-md-call", becomes a glyph that
                    // only renders with the ionicons typeface set just above.
                    specialists.btn1Icon!!.text = ccHost.getIcon(ACHostActivity.ICONSET_IONICONS, dialogContents.btn1Icon)
                }
                specialists.btn1Text = dialogLayout.findViewById(R.id.btn1_text) as TextView?
                if (specialists.btn1Text != null) {
                    specialists.btn1Text!!.text = dialogContents.btn1Text
                }
                specialists.btn1 = dialogLayout.findViewById(R.id.btn1) as LinearLayout?
                if (specialists.btn1 != null) {
                    // Passing this gives the button listener access to the fragment, the occupied
                    // flag and the provider type.
                    specialists.btn1!!.setOnClickListener(DialogBtn1ClickListener(alertDialog, ccHost, this, builder))
                }
                specialists.btn2Icon = dialogLayout.findViewById(R.id.btn2_icon) as TextView?
                if (specialists.btn2Icon != null) {
                    specialists.btn2Icon!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("ionicons"))
                }
                if (specialists.btn2Icon != null) {
                    specialists.btn2Icon!!.text = ccHost.getIcon(ACHostActivity.ICONSET_IONICONS, dialogContents.btn2Icon)
                }
                specialists.btn2Text = dialogLayout.findViewById(R.id.btn2_text) as TextView?
                if (specialists.btn2Text != null) {
                    specialists.btn2Text!!.text = dialogContents.btn2Text
                }
                specialists.btn2 = dialogLayout.findViewById(R.id.btn2) as LinearLayout?
                if (specialists.btn2 != null) {
                    specialists.btn2!!.setOnClickListener(DialogBtn2ClickListener(alertDialog, ccHost, this, builder))
                }
                // The dialog is shown only after every view that was found has its text and
                // listener in place.
                alertDialog.show()
            }
        }
    }
}
