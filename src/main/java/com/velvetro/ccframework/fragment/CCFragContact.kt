/*
 * Builds the card from model in onCreateView: hero image, texts, one inflated row per template
 * field, a button list whose taps run each element's action, and an add-to-contacts button. For a
 * selectable model, onResume puts the star selector in the right nav with its current state, and
 * onPause hides it. The star's two dialogs write or clear the selected contact in the prefs and
 * flip the star. Adding to contacts goes through addDirectoryDetailWithPermissionCheck, and the
 * three show… methods answer that permission request's rationale, denial and never-ask outcomes.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCButtonContactAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPISelectableContactViewModel
import com.velvetro.ccframework.util.SelectedContact
import com.velvetro.cfframework.view.showText
import permissions.dispatcher.PermissionRequest

/**
 * A contact card (views "CCContact" and "CCSelectableContact"): the contact's texts, the fields of
 * its view template and its buttons, each running its action, plus "add to contacts". A selectable
 * card has a star in the nav bar that makes it, or stops it being, the favourite (selected)
 * contact.
 */
class CCFragContact : CCBaseFragment() {

    /**
     * Must be set before the view is created; a CCAPISelectableContactViewModel here also turns on
     * the favourite star.
     */
    var model: CCAPIContactViewModel? = null

    /** The selectable model, or null for a plain contact card. */
    val viewModel: CCAPISelectableContactViewModel?
        get() = model as? CCAPISelectableContactViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val root = inflater.inflate(R.layout.ac_frag_contact, container, false)
        // Without a host or a model, the bare layout is returned and no view is filled or wired.
        val host = ccHost ?: return root
        val model = model ?: return root
        // A title set before creation is kept, and only a blank one takes the contact's title.
        if (title.isBlank()) title = model.title ?: ""

        val hero = root.findViewById<ImageView>(R.id.contact_hero)
        val heroName = model.filename_img_hero
        // The hero shows only when the model names an image and the content provider reports that
        // it set the drawable. A null provider or a failed load hides it.
        hero.visibility = if (heroName != null && host.apiContentProvider?.setApiDrawable(heroName, hero) == true) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.contact_title).showText(model.title)
        root.findViewById<TextView>(R.id.contact_subtitle).showText(model.subtitle)
        root.findViewById<TextView>(R.id.contact_description).showText(model.description)
        root.findViewById<TextView>(R.id.contact_message).showText(model.message)

        val fieldsView = root.findViewById<LinearLayout>(R.id.contact_fields)
        // Fields arrive already filled and with blank values removed, so each one gets a
        // label/value row in template order.
        model.fields?.forEach { field ->
            val row = inflater.inflate(R.layout.ac_row_contact_field, fieldsView, false)
            row.findViewById<TextView>(R.id.label).text = field.label
            row.findViewById<TextView>(R.id.value).text = field.value
            fieldsView.addView(row)
        }

        val buttons = model.buttons ?: emptyList()
        val buttonList = root.findViewById<ExpandableHeightListView>(R.id.contact_buttons)
        val adapter = CCButtonContactAdapter(host, buttons)
        buttonList.adapter = adapter
        buttonList.isExpanded = true
        // The position indexes the adapter's elements. Each tap builds a fresh CCAction from that
        // element's action JSON and executes the subclass chosen by its type.
        buttonList.setOnItemClickListener { _, _, position, _ ->
            adapter.getElement(position).makeCCAction(host).getSubclassAction().execute()
        }

        val addIcon = root.findViewById<TextView>(R.id.btn_add_contact_icon)
        addIcon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        addIcon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-plus")
        // The tap goes through the permission-checked wrapper rather than calling
        // addDirectoryDetail directly.
        root.findViewById<View>(R.id.btn_add_contact).setOnClickListener { addDirectoryDetailWithPermissionCheck() }
        return root
    }

    /**
     * The selected contact is keyed by the current show-view action's resource and template, and
     * the label is stored with it.
     */
    private fun selectedContact(label: String?): SelectedContact {
        return SelectedContact(showViewAction?.resource, showViewAction?.template, label)
    }

    override fun onResume() {
        super.onResume()
        val host = ccHost ?: return
        val vm = viewModel ?: return
        // The first argument is whether the prefs report this card's contact as selected; a
        // missing prefs helper counts as not selected.
        host.setRightNavToSelector(host.ccPrefsHelper?.isSelectedContact(selectedContact(null)) == true, this, vm.label)
    }

    override fun onPause() {
        super.onPause()
        // Only a selectable card put the selector in the right nav, so only it hides it.
        if (viewModel != null) ccHost?.hideRightNav()
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(title)
    }

    /**
     * Confirming stores this card as the selected contact and turns the selector on; cancelling
     * changes nothing.
     */
    fun showSelectableContactDialogSelect(label: String) {
        val host = ccHost ?: return
        MaterialDialog(host).show {
            title(text = host.getString(R.string.with_context_selectable_contact_dialog_select, label))
            message(R.string.alert_selectable_contact_select_message)
            positiveButton(R.string.alert_btn_select) {
                host.ccPrefsHelper?.setSelectedContact(selectedContact(label))
                host.setRightNavToSelector(true, this@CCFragContact, label)
            }
            negativeButton(R.string.alert_btn_cancel)
        }
    }

    /**
     * Confirming clears the stored selection and turns the selector off for this card.
     */
    fun showSelectableContactDialogRemove(label: String) {
        val host = ccHost ?: return
        MaterialDialog(host).show {
            title(text = host.getString(R.string.with_context_selectable_contact_dialog_remove, label))
            message(R.string.alert_selectable_contact_remove_message)
            positiveButton(R.string.alert_btn_remove) {
                host.ccPrefsHelper?.clearSelectedContact()
                host.setRightNavToSelector(false, this@CCFragContact, label)
            }
            negativeButton(R.string.alert_btn_cancel)
        }
    }

    /**
     * Adds the contact to the phone's contacts: its name, phones, e-mail, address and web page.
     */
    fun addDirectoryDetail() {
        val host = ccHost ?: return
        val contact = model?.contact ?: return
        // The display name falls back to the contact's title. With neither, nothing is inserted
        // and the method returns.
        val name = model?.name ?: contact.title ?: return
        val ops = ArrayList<ContentProviderOperation>()
        // Operation 0 inserts a raw contact with no account. Every data row points at it through
        // back reference 0, so this insert must stay first in ops.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build())
        // Appends one data row of the given MIME type with its column/value pairs, tied to the raw
        // contact of operation 0.
        fun addData(mimeType: String, vararg values: Pair<String, Any?>) {
            val op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, mimeType)
            values.forEach { op.withValue(it.first, it.second) }
            ops.add(op.build())
        }
        addData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME to name)
        // Each phone is paired with its Phone type, and blank or null numbers are skipped, e.g. a
        // contact with only a mobile number gives one TYPE_MOBILE row.
        val phones = listOf(contact.office_phone to ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                contact.mobile_phone to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                contact.home_phone to ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                contact.other_phone to ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
        for ((phone, type) in phones) {
            if (!phone.isNullOrBlank()) addData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER to phone, ContactsContract.CommonDataKinds.Phone.TYPE to type)
        }
        if (!contact.email.isNullOrBlank()) addData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS to contact.email,
                ContactsContract.CommonDataKinds.Email.TYPE to ContactsContract.CommonDataKinds.Email.TYPE_WORK)
        // An address row is added only when the contact builds a formatted address.
        contact.buildFormattedMapAddress()?.let { addData(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS to it) }
        if (!contact.url1.isNullOrBlank()) addData(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.URL to contact.url1)
        try {
            // One applyBatch call sends all operations. On success a long toast names the contact;
            // any exception's message is shown in a short toast instead.
            host.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            Toast.makeText(host, host.getFlexibleString(R.string.with_context_added_to_contacts, name), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(host, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Explains why contacts must be written: Allow proceeds with the pending request, and Deny
     * cancels it.
     */
    fun showRationaleForAddDirectoryDetail(request: PermissionRequest) {
        val host = ccHost ?: return
        AlertDialog.Builder(host)
                .setMessage(R.string.permission_writecontacts_rationale)
                .setPositiveButton(host.getString(R.string.permissions_allow)) { _, _ -> request.proceed() }
                .setNegativeButton(host.getString(R.string.permissions_deny)) { _, _ -> request.cancel() }
                .show()
    }

    /**
     * A denial shows the denied toast, and nothing is added.
     */
    fun showDeniedForAddDirectoryDetail() {
        ccHost?.let { Toast.makeText(it, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show() }
    }

    /**
     * A never-ask answer ends the same way as a denial: the same toast, and nothing is added.
     */
    fun showNeverAskForAddDirectoryDetail() {
        ccHost?.let { Toast.makeText(it, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the request code and grant results on to the two-argument
        // onRequestPermissionsResult used by the permission-checked add.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
