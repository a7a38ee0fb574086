/*
 * Shows the location held in the activity-scoped CFFacilityViewModel. The observer on selected
 * fills the shared fields through showContactBase, then each detail row through showText, which
 * hides a row that has no text. It also keeps facility current for the add-to-contacts button, and
 * a second observer sets the photo. Without a host activity the layout comes back unfilled.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

/**
 * The selected location (CFFacilityViewModel.selected): name, address, phones, wait time, distance
 * and photo, with call, map and add to the phone's contacts.
 */
class CFFacilityFragment : CCBaseFragment() {

    companion object {
        const val VIEW_NAME = "CFFacility"
        const val TAG = "CFFacilityFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.cf_frag_facility, container, false)
        val host = ccHost ?: return view
        title = host.getString(R.string.find_a_location)

        val model = ViewModelProvider(host).get(CFFacilityViewModel::class.java)
        val address = view.findViewById<TextView>(R.id.txtAddress)
        val phone = view.findViewById<TextView>(R.id.txtPhone)
        val otherPhone = view.findViewById<TextView>(R.id.txtOtherPhone)
        val waitTime = view.findViewById<TextView>(R.id.txtWaitTime)
        val distance = view.findViewById<TextView>(R.id.txtDistance)
        val photo = view.findViewById<ImageView>(R.id.photo)
        val btnAddContact = view.findViewById<TextView>(R.id.btn_add_contact)
        // Stays the empty CFFacility, with id 0, until selected first emits; the button is hidden
        // for id 0, so a visible button always acts on a loaded location.
        var facility = CFFacility()

        model.selected.observe(viewLifecycleOwner, Observer { f ->
            facility = f
            showContactBase(view, host, f)
            // multilineAddress is null when no address part is set, which hides the row.
            address.showText(f.multilineAddress)
            phone.showText(f.office_phone)
            otherPhone.showText(f.other_phone)
            waitTime.showText(f.wait_time)
            distance.showText(f.distance)
            btnAddContact.visibility = if (f.id == 0L) View.GONE else View.VISIBLE
        })
        model.image.observe(viewLifecycleOwner, Observer { photo.setImageBitmap(it) })

        // Reads facility when tapped, so the button acts on the latest selection.
        btnAddContact.setOnClickListener { host.tryAddFacilityToContacts(facility) }
        return view
    }
}
