/*
 * Stores a pharmacy's name and phone, both empty by default, and saves or loads them as
 * "pharmacy.json" in the "userdata" directory, with JSON handling left to JsonableBase.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.content.Context

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCEPharmacy : JsonableBase
{
    var name: String = ""
    var phone: String = ""

    constructor(): super()
    {

    }

    constructor(jso: JSONObject): super()
    {
        fromJSON(jso)
    }

    fun load(ctx: Context)
    {
        super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME+".json")
    }

    fun save(ctx: Context)
    {
        super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME+".json")
    }

    companion object {
        const val CACHE_DIR_NAME = "userdata"
        const val CACHE_FILE_NAME = "pharmacy"
    }
}
