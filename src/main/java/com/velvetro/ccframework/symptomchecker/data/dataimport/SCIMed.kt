package com.velvetro.ccframework.symptomchecker.data.dataimport

/**
 * A medication row of the earlier medication list.
 */
class SCIMed {
    var id: Long = 0
    var perId: Long = 0
    var name: String? = null
    var dosage: String? = null
    var strength: String? = null
    var frequency: String? = null
    var rxNumber: String? = null
    var pharmacyPhone: String? = null
    var notes: String? = null
}
