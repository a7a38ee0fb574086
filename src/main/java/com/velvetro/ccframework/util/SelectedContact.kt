package com.velvetro.ccframework.util

/**
 * The contact chosen with the contact selector: the contact and contact-view ids and its label.
 */
class SelectedContact(val contactId: String?, val templateId: String?, val label: String?)
