/*
 * Reads and writes the med table of SCIDatabase. Cursor rows are mapped to SCIMed by column index
 * in COLUMNS order, and SCIMed fields are copied into ContentValues by column name. getAllMeds
 * checks for the database file first. createRow does not, and its writableDatabase call creates
 * the file, with both tables, when it is missing.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.ContentValues
import android.content.Context

/**
 * The medications of the earlier medication list.
 */
class SCIMedDataSource(ctx: Context) {
    private val db = SCIDatabase(ctx)

    /** The medications of one person, or null when there is no earlier database. */
    fun getAllMeds(perId: Long): List<SCIMed>? {
        // readableDatabase would create the missing file and run onCreate, so this check comes
        // first and returns null rather than an empty list.
        if (!db.exists()) return null
        // Rows are ordered by _id, and use closes the cursor even if reading a column throws.
        db.readableDatabase.query("med", COLUMNS, "per_id = ?", arrayOf(perId.toString()), null, null, "_id").use { c ->
            return List(c.count) {
                // List(count) advances the cursor once per element, so element i reads row i; the
                // getter indices follow COLUMNS.
                c.moveToNext()
                SCIMed().apply {
                    id = c.getLong(0); this.perId = c.getLong(1); name = c.getString(2); dosage = c.getString(3)
                    strength = c.getString(4); frequency = c.getString(5); rxNumber = c.getString(6)
                    pharmacyPhone = c.getString(7); notes = c.getString(8)
                }
            }
        }
    }

    fun createRow(med: SCIMed): Long {
        val values = ContentValues().apply {
            put("_id", med.id); put("per_id", med.perId); put("name", med.name); put("dosage", med.dosage)
            put("strength", med.strength); put("frequency", med.frequency); put("rx_number", med.rxNumber)
            put("pharmacy_phone", med.pharmacyPhone); put("notes", med.notes)
        }
        // The caller's id is written as _id. insert returns the new row id, or -1 when the row
        // cannot be inserted.
        return db.writableDatabase.insert("med", null, values)
    }

    companion object {
        /**
         * This order must match the indices read in getAllMeds.
         */
        private val COLUMNS = arrayOf("_id", "per_id", "name", "dosage", "strength", "frequency", "rx_number", "pharmacy_phone", "notes")
    }
}
