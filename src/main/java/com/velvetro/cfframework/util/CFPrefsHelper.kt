/*
 * Keeps the favorite contacts in the host's private shared preferences as one JSON array string.
 * Each public call reads the whole list with getMutableList, changes it in memory and writes it
 * back whole with writeList. Entries are matched only by their string id. The value "EMPTY" means
 * there are no favorites, whether none were ever saved or the list was cleared.
 */
package com.velvetro.cfframework.util

import android.content.Context

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.cfframework.model.CFContact
import com.google.gson.JsonSyntaxException

import org.json.JSONArray

class CFPrefsHelper(val ccHost: CCHostActivity)
{

    companion object {
        private const val TAG = "CFPrefsHelper"
        private const val CF_FAVORITES_KEY = "savedfavorites"
    }

    fun isFavorited(id: Long?) : Boolean
    {
        // A null id becomes the string "null" and is looked up as that string.
        return isFavorited(id.toString())
    }

    fun isFavorited(id: String) : Boolean
    {
        return getMutableList().any { it.id == id }
    }

    fun saveFavorite(contact: CFContact)
    {
        // A null title or subtitle is stored as an empty string, and the Long id is stored in its
        // string form.
        val stub = CFContactStub().apply {
            this.id = contact.id.toString()
            this.subtitle = contact.subtitle ?: ""
            this.title = contact.title ?: ""
        }
        saveFavorite(stub)
    }

    fun saveFavorite(stub: CFContactStub) {
        val oldList = getMutableList()
        var add = true
        // If the id is already present, the stored entry is kept and the new stub is not written
        // over it.
        oldList.forEach {
            if (it.id == stub.id) add = false
        }
        if (add) oldList.add(stub)
        writeList(oldList)
    }

    fun removeFavorite(id: Long?)
    {
        return removeFavorite(id.toString())
    }

    fun removeFavorite(id: String)
    {
        val oldList = getMutableList()
        // Removes every entry with this id and rewrites the list even if none matched.
        oldList.removeAll { it.id == id }
        writeList(oldList)
    }

    fun clearList()
    {
        val pref = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        val edit = pref.edit()
        // Writes the same marker that getMutableList treats as no favorites, instead of removing
        // the key.
        edit.putString(CF_FAVORITES_KEY, "EMPTY")
        edit.apply()
    }

    fun getList() : List<CFContactStub>
    {
        // Returns a separate copy, so changing it does not touch the stored favorites.
        return getMutableList().toList()
    }

    private fun getMutableList() : MutableList<CFContactStub>
    {
        val result = mutableListOf<CFContactStub>()

        // The file name must match the one used in clearList and writeList, or saved favorites
        // are not found.
        val pref = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        // "EMPTY" marks a cleared or never-saved favorites list
        val list = pref.getString(CF_FAVORITES_KEY, "EMPTY")
        if (list == "EMPTY")
            return result
        try
        {
            val items = JSONArray(list)
            for (i in 0 until items.length()) {
                val itm = items.getJSONObject(i)
                result.add(CFContactStub(itm))
            }
        }
        catch (e: JsonSyntaxException)
        {
            e.printStackTrace()
        }
        return result
    }

    private fun writeList(data: List<CFContactStub>)
    {
        val pref = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        val edit = pref.edit()
        val items = JSONArray()
        data.forEach {
            val jso = it.toJSON()
            items.put(jso)
        }
        // The whole array replaces the previously stored value, and apply saves it asynchronously.
        val str = items.toString()
        edit.putString(CF_FAVORITES_KEY, str)
        edit.apply()
    }
}
