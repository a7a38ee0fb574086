/*
 * Holds a contact's fields, each either nullable or given a default, and joins the address parts
 * into one string. buildMapAddress puts every part on one line, while buildFormattedMapAddress
 * puts each street line on its own line. Both apply the same city, state and zip rules, and both
 * return null when nothing usable is set.
 */
package com.velvetro.ccframework.ccapi.model.view

class CCAPIContact {
    var iid: String? = null
    var image_id: Int = 0
    var image_def: CCAPIImageDef? = null
    var image_url: String? = null
    var image2_id: Int = 0
    var image_url2: String? = null
    var image2_def: CCAPIImageDef? = null
    var type: String? = null
    var sub_type: String? = null
    var title: String? = null
    var subtitle: String? = null
    var short_title: String? = null
    var last_name: String? = null
    var first_name: String? = null
    var middle_name: String? = null
    var suffix: String? = null
    var description: String? = null
    var office_locations: String? = null
    var office_phone: String? = null
    var home_phone: String? = null
    var mobile_phone: String? = null
    var other_phone: String? = null
    var hours: String? = null
    var notes: String? = null
    var address: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var zip4: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var custom_map_url: String? = null
    var custom_map_url2: String? = null
    var url1: String? = null
    var url2: String? = null
    var url3: String? = null
    var email: String? = null
    var cust1: String? = null
    var cust2: String? = null
    var cust3: String? = null
    var cust4: String? = null
    var cust5: String? = null
    var cust6: String? = null
    var cust7: String? = null
    var cust8: String? = null
    var ext_id: String? = null
    var ext_id2: String? = null
    var tags: String? = null
    var specialties: String? = null
    var degree: String? = null
    var address_returns: String? = null
    var salutation: String? = null
    var insurance: String? = null
    var message: String? = null
    var active: Boolean = false

    fun buildMapAddress(): String? {
        val sb = StringBuilder()
        if (address != null) {
            sb.append(address + " ")
        }
        if (address2 != null) {
            sb.append(address2 + " ")
        }
        // City and state are joined with a comma when both exist, and only one of them is used
        // alone otherwise. For example, city Springfield and state IL give "Springfield, IL ".
        if (city != null && state != null) {
            sb.append(city + ", " + state + " ")
        } else if (city != null) {
            sb.append(city + " ")
        } else if (state != null) {
            sb.append(state + " ")
        }
        // zip takes priority, and zip4 is used only when zip is null, so the two never both
        // appear.
        if (zip != null) {
            sb.append(zip)
        } else if (zip4 != null) {
            sb.append(zip4)
        }
        // Trimming drops the trailing space each part leaves, along with any other leading or
        // trailing characters at or below space. For example, address "1 Main" alone gives "1 Main
        // ", which trims to "1 Main".
        val mapAddress = sb.toString().trim { it <= ' ' }

        // When all parts are null or contain only whitespace, the result is an empty string, which
        // is returned as null.
        return if (mapAddress == "") {
            null
        } else mapAddress
    }

    fun buildFormattedMapAddress(): String? {
        val sb = StringBuilder()
        if (address != null) {
            // Street lines end with a newline instead of a space, and the final trim removes that
            // newline when no city, state or zip follows.
            sb.append(address + "\n")
        }
        if (address2 != null) {
            sb.append(address2 + "\n")
        }
        if (city != null && state != null) {
            sb.append(city + ", " + state + " ")
        } else if (city != null) {
            sb.append(city + " ")
        } else if (state != null) {
            sb.append(state + " ")
        }
        if (zip != null) {
            sb.append(zip)
        } else if (zip4 != null) {
            sb.append(zip4)
        }
        val mapAddress = sb.toString().trim { it <= ' ' }

        return if (mapAddress == "") {
            null
        } else mapAddress
    }

    companion object {
        private const val TAG = "CCAPIContact"
    }
}
