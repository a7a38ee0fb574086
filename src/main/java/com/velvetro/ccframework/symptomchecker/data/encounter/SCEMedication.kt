/*
 * Holds one medication entry, filled from JSON through JsonableBase or from an imported SCIMed
 * record, and compares entries field by field. It declares no fromJSON or toJSON of its own, so
 * the JSON constructor relies on the base class's handling.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.util.CCNumberUtil

import org.json.JSONObject

class SCEMedication : JsonableBase
{
    var id: String? = null
    var name: String? = null
    var dosage: String? = null
    var strength: String? = null
    var frequency: String? = null
    var rx_number: String? = null
    var notes: String? = null

    // The id comes from CCNumberUtil.generateId rather than the import; the other fields are
    // copied as given.
    fun fillFromImport(med: SCIMed) {
        id = CCNumberUtil.generateId()
        name = med.name
        dosage = med.dosage
        strength = med.strength
        frequency = med.frequency
        rx_number = med.rxNumber
        notes = med.notes
    }

    fun isExactMatch(m: SCEMedication): Boolean {
        // Compares id, name, dosage, strength, frequency and rx_number ignoring case; notes are
        // not compared. A null field on m fails the match even when the same field here is null
        // too.
        if (!(m.id != null && m.id!!.equals(this.id, ignoreCase = true)))
            return false
        if (!(m.name != null && m.name!!.equals(this.name, ignoreCase = true)))
            return false
        if (!(m.dosage != null && m.dosage!!.equals(this.dosage, ignoreCase = true)))
            return false
        if (!(m.strength != null && m.strength!!.equals(this.strength, ignoreCase = true)))
            return false
        if (!(m.frequency != null && m.frequency!!.equals(this.frequency, ignoreCase = true)))
            return false
        return if (!(m.rx_number != null && m.rx_number!!.equals(this.rx_number, ignoreCase = true))) false else true

    }

    constructor(): super()
    {

    }

    constructor(jso: JSONObject): super()
    {
        fromJSON(jso)
    }

    companion object {

        const val TAG = "SCEMedication"
    }
}
