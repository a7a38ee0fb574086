/*
 * Reads and writes rows of the "person" table in SCIDatabase: each row's id and name for listing,
 * one allergy text per row, and new rows by name. Reads give an empty list or null when
 * db.exists() is false, while writes open the writable database without that check.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.ContentValues
import android.content.Context

/**
 * The people of the earlier medication list.
 */
class SCIPersonDataSource(ctx: Context) {
    class Person(val id: Long, val name: String?)

    private val db = SCIDatabase(ctx)

    /** All people, or none when there is no earlier database. */
    val personNames: List<Person>
        get() {
            if (!db.exists()) return emptyList()
            /**
             * Rows come in _id order; List(c.count) moves the cursor once per element, so the list
             * holds one Person per row.
             */
            db.readableDatabase.query("person", arrayOf("_id", "name"), null, null, null, null, "_id").use { c ->
                return List(c.count) { c.moveToNext(); Person(c.getLong(0), c.getString(1)) }
            }
        }

    /**
     * Returns the new row's id from SQLiteDatabase.insert, which gives -1 when the insert fails.
     */
    fun createRow(name: String): Long =
        db.writableDatabase.insert("person", null, ContentValues().apply { put("name", name) })

    fun getAllergy(id: Long): String? {
        if (!db.exists()) return null
        // No row with this _id gives null, the same as when there is no database.
        db.readableDatabase.query("person", arrayOf("allergy"), "_id = ?", arrayOf(id.toString()), null, null, null).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun setAllergy(id: Long, allergy: String) {
        // An id that matches no row updates nothing.
        db.writableDatabase.update("person", ContentValues().apply { put("allergy", allergy) }, "_id = ?", arrayOf(id.toString()))
    }
}
