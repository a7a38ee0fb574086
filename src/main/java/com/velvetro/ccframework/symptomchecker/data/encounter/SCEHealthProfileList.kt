/*
 * Keeps the collection of health profiles, finds, adds, replaces and removes them by id, and saves
 * or loads the whole list as JSON through JsonableBase. Adding or updating a profile marked as
 * self clears the self flag on each profile with a different id, so normally only one is the
 * user's own. Each profile is written with its own toJSON and rebuilt through SCEHealthProfile's
 * JSON constructor.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.content.Context
import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

class SCEHealthProfileList : JsonableBase
{
    var profiles: MutableList<SCEHealthProfile> = mutableListOf()

    constructor(): super()
    {

    }

    constructor(jso: JSONObject): super()
    {
        fromJSON(jso)
    }

    // Matching ignores case; a null id is logged and returns null without scanning.
    fun getHealthProfile(id: String?): SCEHealthProfile? {
        if (id == null) {
            Log.e(TAG, "getHealthProfile:: returning null with cause id == null")
            return null
        }
        for (i in 0 until profiles.count()) {
            if (profiles[i].id.equals(id, true)) {
                return profiles[i]
            }
        }
        Log.e(TAG, "getHealthProfile:: returning null for id $id with cause id not found in list")
        return null
    }

    // No duplicate check is made. The self reset uses case-sensitive !=, so a profile whose id
    // equals the new one's exactly keeps its flag, while one differing only in case loses it.
    fun addHealthProfile(profile: SCEHealthProfile) {
        profiles.add(profile)
        if (profile.isSelf) {
            for (i in 0 until profiles.count()) {
                if (profiles[i].id != profile.id) {
                    profiles[i].isSelf = false
                }
            }
        }
    }

    // Removes only the first case-insensitive id match.
    fun removeHealthProfile(profile: SCEHealthProfile) {
        for (i in profiles.indices) {
            if (profiles[i].id.equals(profile.id, true)) {
                profiles.removeAt(i)
                break
            }
        }
    }

    // With no matching id, the list is left as it is, yet the self reset below still runs over the
    // existing profiles.
    fun updateHealthProfile(profile: SCEHealthProfile) {
        for (i in profiles.indices) {
            if (profiles[i].id.equals(profile.id, true)) {
                profiles[i] = profile
                break
            }
        }
        if (profile.isSelf) {
            for (i in 0 until profiles.count()) {
                if (profiles[i].id != profile.id) {
                    profiles[i].isSelf = false
                }
            }
        }
    }

    fun size(): Int {
        return profiles.count()
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_PROFILES)) {
                val jsa = jso.getJSONArray(PROP_PROFILES)
                // A new list replaces the old one only when the key is present; a failure partway
                // leaves just the profiles parsed so far.
                profiles = ArrayList(jsa.length())
                for (i in 0 until jsa.length()) {
                    profiles.add(SCEHealthProfile(jsa.getJSONObject(i)))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            val jsa = JSONArray()
            for (i in profiles.indices) {
                jsa.put(profiles[i].toJSON())
            }
            jso.put(PROP_PROFILES, jsa)

            return jso

        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }

    }

    // load and save pass the base class the same directory and file name.
    fun load(ctx: Context) {
        super.load(ctx, CACHE_DIR_NAME, "profiles.json")
    }

    fun save(ctx: Context) {
        super.save(ctx, CACHE_DIR_NAME, "profiles.json")
    }

    companion object {
        private const val TAG = "SCEHealthProfileList"

        const val CACHE_DIR_NAME = "userdata"
        const val CACHE_FILE_NAME = "profiles"

        const val PROP_PROFILES = "profiles"
    }
}
