/*
 * Shows the provider held in the activity-scoped CFContactViewModel and lets the user favourite
 * it. The observer on selected fills the shared fields through showContactBase and this screen's
 * own fields, and keeps the local contact current for the favourite button. A second observer sets
 * the photo. Favourite state is read from CFPrefsHelper every time, so the button label follows
 * the stored favourites rather than a cached flag.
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
        // Without a host activity, the bare layout is returned with nothing filled in.
        val host = ccHost ?: return view
        title = host.getString(R.string.find_a_doctor)

        // Scoped to the host activity, so this fragment sees the selection that other screens
        // made.
        val model = ViewModelProvider(host).get(CFContactViewModel::class.java)
        val prefs = CFPrefsHelper(host)
        val specialty = view.findViewById<TextView>(R.id.txtSpecialty)
        val phone = view.findViewById<TextView>(R.id.txtPhone)
        val address = view.findViewById<TextView>(R.id.txtAddress)
        val photo = view.findViewById<ImageView>(R.id.photo)
        val btnFavorite = view.findViewById<TextView>(R.id.btn_favorite)
        // An empty placeholder until selected first emits; its id is 0 until then.
        var contact = CFContact()

        fun showFavorite() {
            btnFavorite.setText(if (prefs.isFavorited(contact.id)) R.string.cf_remove_from_favorites else R.string.cf_add_to_favorites)
        }

        model.selected.observe(viewLifecycleOwner, Observer { c ->
            contact = c
            showContactBase(view, host, c)
            specialty.text = c.subtitle
            phone.text = c.office_phone
            address.text = c.multilineAddress
            // Id 0 marks no real provider, like the empty CFContact, so there is nothing to
            // favourite.
            btnFavorite.visibility = if (c.id == 0L) View.GONE else View.VISIBLE
            showFavorite()
        })
        model.image.observe(viewLifecycleOwner, Observer { photo.setImageBitmap(it) })

        btnFavorite.setOnClickListener {
            // Toggles by id: it removes the contact if it is stored, otherwise it stores the whole
            // contact, then relabels the button.
            if (prefs.isFavorited(contact.id)) prefs.removeFavorite(contact.id) else prefs.saveFavorite(contact)
            showFavorite()
        }
        return view
    }
}
