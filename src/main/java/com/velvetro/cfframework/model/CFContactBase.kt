package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

/**
 * Fields shared by providers and locations, filled from the API's JSON by property name.
 * distance is the raw miles from the searched place, distance_fixed the same figure for display.
 * The address parts feed buildAddressDisplay and multilineAddress.
 */
open class CFContactBase : JsonableBase() {
    var id: Long = 0
    var title: String? = null
    var short_title: String? = null
    var subtitle: String? = null
    var distance: String? = null
    var distance_fixed: String? = null
    var image_url: String? = null

    var office_phone: String? = null
    var address: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null

    /** One line, e.g. "1 Main St, Suite 2, Springfield, PA 15001"; "" when no part is set. */
    val buildAddressDisplay: String
        get() = listOfNotNull(address, address2, cityLine()).filter { it.isNotBlank() }.joinToString(", ")

    /** Street lines, then "City, ST zip", one per line; null when no part is set. */
    val multilineAddress: String?
        get() = listOfNotNull(address, address2, cityLine()).filter { it.isNotBlank() }.joinToString("\n").ifBlank { null }

    private fun cityLine(): String =
        listOfNotNull(listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", "), zip)
            .filter { it.isNotBlank() }.joinToString(" ")
}
