/*
 * Copies a contact's texts and image file names into flat properties. It then renders the
 * template's fields and buttons by serialising them to JSON, substituting placeholders from the
 * contact's own Gson tree and reading the text back into new objects. The no-argument constructor
 * leaves every property null.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * What a contact card shows: the contact's texts and images, and the template's fields and
 * buttons with the contact's values filled in. Fields left empty are dropped.
 */
open class CCAPIContactViewModel {
    class Field {
        var label: String? = null
        var value: String? = null
    }

    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var message: String? = null
    var filename_img_hero: String? = null
    var filename_img_thumbnail: String? = null
    var buttons: List<CCAPIElement>? = null
    var fields: List<Field>? = null
    var contact: CCAPIContact? = null
    var template: CCAPIContactViewTemplate? = null

    constructor()

    constructor(contact: CCAPIContact, template: CCAPIContactViewTemplate) {
        this.contact = contact
        this.template = template
        // Joins the name parts that are present with spaces, e.g. first "Ann" and last "Lee" give
        // "Ann Lee". With all four null the join is empty, and the short title, then the title, is
        // used.
        name = listOfNotNull(contact.first_name, contact.middle_name, contact.last_name, contact.suffix)
            .joinToString(" ").ifEmpty { contact.short_title ?: contact.title }
        title = contact.title
        subtitle = contact.subtitle
        description = contact.description
        message = contact.message
        // Both file names are built as "<iid>.<ext>" from the image definitions, and a missing
        // definition leaves the name null.
        filename_img_hero = contact.image_def?.let { "${it.iid}.${it.ext}" }
        filename_img_thumbnail = contact.image2_def?.let { "${it.iid}.${it.ext}" }

        val gson = Gson()
        val values = gson.toJsonTree(contact).asJsonObject
        // Each {{key}} is looked up in the contact's JSON tree. A string value loses its
        // surrounding quotes, and a missing key becomes empty, e.g. {{office_phone}} with no phone
        // gives "".
        val fill = { json: String -> PLACEHOLDER.replace(json) { values.get(it.groupValues[1])?.toString()?.removeSurrounding("\"") ?: "" } }
        fields = template.fields?.let { gson.fromJson<List<Field>>(fill(gson.toJson(it)), object : TypeToken<List<Field>>() {}.type) }
            ?.filter { !it.value.isNullOrBlank() }
        buttons = template.buttons?.let { gson.fromJson<List<CCAPIElement>>(fill(gson.toJson(it)), object : TypeToken<List<CCAPIElement>>() {}.type) }
    }

    companion object {
        private val PLACEHOLDER = Regex("\\{\\{(\\w+)\\}\\}")
    }
}
