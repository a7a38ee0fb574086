package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACShowMapAction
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
        val name = view.findViewById<TextView>(R.id.txtName)
        val address = view.findViewById<TextView>(R.id.txtAddress)
        val phone = view.findViewById<TextView>(R.id.txtPhone)
        val otherPhone = view.findViewById<TextView>(R.id.txtOtherPhone)
        val waitTime = view.findViewById<TextView>(R.id.txtWaitTime)
        val distance = view.findViewById<TextView>(R.id.txtDistance)
        val photo = view.findViewById<ImageView>(R.id.photo)
        val btnCall = view.findViewById<TextView>(R.id.btn_call)
        val btnMap = view.findViewById<TextView>(R.id.btn_map)
        val btnAddContact = view.findViewById<TextView>(R.id.btn_add_contact)
        var facility = CFFacility()

        fun show(tv: TextView, text: String?) {
            tv.text = text
            tv.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        model.selected.observe(viewLifecycleOwner, Observer { f ->
            facility = f
            name.text = f.short_title ?: f.title
            show(address, f.multilineAddress)
            show(phone, f.office_phone)
            show(otherPhone, f.other_phone)
            show(waitTime, f.wait_time)
            show(distance, f.distance)
            photo.visibility = if (f.image_url.isNullOrBlank()) View.GONE else View.VISIBLE
            btnCall.visibility = if (f.office_phone.isNullOrBlank()) View.GONE else View.VISIBLE
            btnMap.visibility = if (f.buildAddressDisplay.isBlank()) View.GONE else View.VISIBLE
            btnAddContact.visibility = if (f.id == 0L) View.GONE else View.VISIBLE
        })
        model.image.observe(viewLifecycleOwner, Observer { photo.setImageBitmap(it) })

        btnCall.setOnClickListener { ACDialAction(host).also { it.phone = facility.office_phone }.execute() }
        btnMap.setOnClickListener {
            ACShowMapAction(host).also { it.title = facility.title ?: ""; it.address = facility.buildAddressDisplay }.execute()
        }
        btnAddContact.setOnClickListener { host.tryAddFacilityToContacts(facility) }
        return view
    }
}
