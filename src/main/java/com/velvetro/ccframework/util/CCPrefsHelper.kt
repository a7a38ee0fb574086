/*
 * Stores the selected contact (contact id, template id and label) in the host's shared preferences
 * and checks it against the content provider. The string "EMPTY" marks an unset value: reads
 * default to it, and clearSelectedContact writes it into all three keys. A selection counts only
 * when both ids differ from it. validateSelectedContact is the repair step: it wipes half-set data
 * and any selection whose contact or template the provider no longer returns.
 */
package com.velvetro.ccframework.util

import android.content.Context

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewTemplate

class CCPrefsHelper(var ccHost: CCHostActivity)
{
  /**
   * Missing keys read back as "EMPTY", except the label, which defaults to "Clinic"; after
   * clearSelectedContact the label reads "EMPTY" as well.
   */
  fun getSelectedContact(): SelectedContact
	{
		val prefs = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

		return SelectedContact(
		  prefs.getString("SelectedContact", "EMPTY"),
			prefs.getString("SelectedContactTemplate", "EMPTY"),
		  prefs.getString("SelectedContactLabel", "Clinic"))
	}

	fun setSelectedContact(mContact: SelectedContact)
	{
		val prefs = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
		val editor = prefs.edit()
		editor.putString("SelectedContact", mContact.contactId)
		editor.putString("SelectedContactTemplate", mContact.templateId)
		editor.putString("SelectedContactLabel", mContact.label)
		// apply() makes the new values visible to the getters at once, while the disk write
		// happens in the background.
		editor.apply()
	}

	fun hasSelectedContact(): Boolean
	{
		val prefs = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
		val savedContactId = prefs.getString("SelectedContact", "EMPTY")
		val savedContactTemplateId = prefs.getString("SelectedContactTemplate", "EMPTY")

		if (savedContactId != "EMPTY" && savedContactTemplateId != "EMPTY")
			return true
		else
			return false
	}

	/**
	 * Matches only when a full selection is stored and both ids equal the given contact's ids; the
	 * label is not compared.
	 */
	fun isSelectedContact(mContact: SelectedContact): Boolean
	{
		val contactId = mContact.contactId
    val contactTemplateId = mContact.templateId

		val prefs = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
		val savedContactId = prefs.getString("SelectedContact", "EMPTY")
    val savedContactTemplateId = prefs.getString("SelectedContactTemplate", "EMPTY")

		return (savedContactId != "EMPTY" && savedContactTemplateId != "EMPTY" &&
                savedContactId == contactId && savedContactTemplateId == contactTemplateId)
	}

	fun clearSelectedContact()
	{
		val prefs = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
		val editor = prefs.edit()
    editor.putString("SelectedContact", "EMPTY")
    editor.putString("SelectedContactTemplate", "EMPTY")
    editor.putString("SelectedContactLabel", "EMPTY")
    editor.apply()
	}

	fun validateSelectedContact(mContentProvider: CCAPIContentProvider?)
	{
		val selectedContact = getSelectedContact()

    // if only part of the contact data is in prefs, wipe it
    if (selectedContact.contactId != "EMPTY" && selectedContact.templateId == "EMPTY")
    {
      clearSelectedContact()
    }
    else if (selectedContact.contactId == "EMPTY" && selectedContact.templateId != "EMPTY")
    {
      clearSelectedContact()
    }

    // if has stored contact data, but the provider no longer knows it, wipe it
    if (hasSelectedContact())
    {
      val mContact = getSelectedContact()
      if (!isContactStillValid(mContact, mContentProvider))
      {
        clearSelectedContact()
      }
    }
	}

	private fun isContactStillValid(mContact: SelectedContact, mContentProvider: CCAPIContentProvider?): Boolean
	{
		var isContactValid = false

		// A null provider leaves both lookups null, so any stored selection is treated as invalid
		// and cleared.
		val contact: CCAPIContact? = mContentProvider?.getApiContact(mContact.contactId)
		val contactTemplate: CCAPIContactViewTemplate? = mContentProvider?.getApiContactViewTemplate(mContact.templateId)

		if (contact != null && contactTemplate != null)
			isContactValid = true

		return isContactValid
	}
}
