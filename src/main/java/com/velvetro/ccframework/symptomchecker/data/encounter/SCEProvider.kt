/*
 * Holds a profile's provider type, name and phone and maps them to and from JSON. Only the type is
 * read and written here by hand, as its enum name under "type"; other properties are left to
 * JsonableBase's fromJSON and toJSONShallow.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A profile's primary-care doctor or dentist: {"type": "PRIMARYCARE", "name": "...", "phone": "..."}.
 */
class SCEProvider : JsonableBase {
    enum class ProviderType { PRIMARYCARE, DENTIST }

    private var providerType: ProviderType? = null
    private var providerName: String? = null
    private var providerPhone: String? = null

    val type: ProviderType?
        get() = providerType

    constructor() : super()

    constructor(jso: JSONObject) : super() {
        // Fills the new object from jso, including the type.
        fromJSON(jso)
    }

    fun setType(type: ProviderType?) {
        providerType = type
    }

    fun getName(): String? = providerName

    fun setName(name: String?) {
        providerName = name
    }

    fun getPhone(): String? = providerPhone

    fun setPhone(phone: String?) {
        providerPhone = phone
    }

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        // optString gives "" for a missing key, and an unknown string matches no name, so both
        // leave the type null; for example "DOCTOR" gives null.
        providerType = ProviderType.values().find { it.name == jso.optString(PROP_TYPE) }
    }

    override fun toJSON(): JSONObject {
        val jso = toJSONShallow()
        // A null type writes no "type" key, so reading the result back gives null again.
        providerType?.let { jso.put(PROP_TYPE, it.name) }
        return jso
    }

    companion object {
        private const val PROP_TYPE = "type"
    }
}
