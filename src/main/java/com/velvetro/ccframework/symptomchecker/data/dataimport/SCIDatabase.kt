package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database of the app's earlier medication list: its people (with allergies) and their
 * medications. It is read once, to import them into health profiles.
 */
internal class SCIDatabase(private val ctx: Context) : SQLiteOpenHelper(ctx, NAME, null, 1) {

    /** False when the earlier app never wrote a database on this device. */
    fun exists(): Boolean = ctx.getDatabasePath(NAME).exists()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, allergy TEXT)")
        db.execSQL("CREATE TABLE med (_id INTEGER PRIMARY KEY, per_id INTEGER, name TEXT, dosage TEXT, strength TEXT, " +
            "frequency TEXT, rx_number TEXT, pharmacy_phone TEXT, notes TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val NAME = "medications.db"
    }
}
