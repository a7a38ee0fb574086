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
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.viewModel.CFContactViewModel

/**
 * The selected provider (CFContactViewModel.selected): name, specialty, phone, address and photo,
 * with call, map and favourite on/off.
 */
class CFContactFragment : CCBaseFragment() {

    companion object {
        const val VIEW_NAME = "CFContact"
        const val TAG = "CFContactFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.cf_frag_contact, container, false)
        val host = ccHost ?: return view
        title = host.getString(R.string.find_a_doctor)

        val model = ViewModelProvider(host).get(CFContactViewModel::class.java)
        val prefs = CFPrefsHelper(host)
        val name = view.findViewById<TextView>(R.id.txtName)
        val specialty = view.findViewById<TextView>(R.id.txtSpecialty)
        val phone = view.findViewById<TextView>(R.id.txtPhone)
        val address = view.findViewById<TextView>(R.id.txtAddress)
        val photo = view.findViewById<ImageView>(R.id.photo)
        val btnCall = view.findViewById<TextView>(R.id.btn_call)
        val btnMap = view.findViewById<TextView>(R.id.btn_map)
        val btnFavorite = view.findViewById<TextView>(R.id.btn_favorite)
        var contact = CFContact()

        fun showFavorite() {
            btnFavorite.setText(if (prefs.isFavorited(contact.id)) R.string.cf_remove_from_favorites else R.string.cf_add_to_favorites)
        }

        model.selected.observe(viewLifecycleOwner, Observer { c ->
            contact = c
            name.text = c.short_title ?: c.title
            specialty.text = c.subtitle
            phone.text = c.office_phone
            address.text = c.multilineAddress
            photo.visibility = if (c.image_url.isNullOrBlank()) View.GONE else View.VISIBLE
            btnCall.visibility = if (c.office_phone.isNullOrBlank()) View.GONE else View.VISIBLE
            btnMap.visibility = if (c.buildAddressDisplay.isBlank()) View.GONE else View.VISIBLE
            btnFavorite.visibility = if (c.id == 0L) View.GONE else View.VISIBLE
            showFavorite()
        })
        model.image.observe(viewLifecycleOwner, Observer { photo.setImageBitmap(it) })

        btnCall.setOnClickListener { ACDialAction(host).also { it.phone = contact.office_phone }.execute() }
        btnMap.setOnClickListener {
            ACShowMapAction(host).also { it.title = contact.title ?: ""; it.address = contact.buildAddressDisplay }.execute()
        }
        btnFavorite.setOnClickListener {
            if (prefs.isFavorited(contact.id)) prefs.removeFavorite(contact.id) else prefs.saveFavorite(contact)
            showFavorite()
        }
        return view
    }
}
