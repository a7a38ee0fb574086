/*
 * Keeps a usage count for each string key, stored as JSON under a name so the ranking lasts across
 * restarts. The constructor loads the stored file. Increment, decrement and clear change the
 * in-memory list of tuples and write it back at once, and keys returns the keys ranked by count.
 * Errors are printed or logged and then swallowed, so callers never get an exception, and an
 * in-memory change stays even if saving it fails.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

class ACFrequentlyUsed
constructor(val ctx:Context, val name:String) : JsonableBase() {

    // Pairs one key with its count. inc and dec return the count from before the change, as
    // postfix operators do.
    protected inner class Tuple : JsonableBase {
        var key: String? = null
        var uses = 0 // Uses

        fun inc():Int { return uses++ }
        fun dec():Int { return uses-- }

        constructor() : super()
        constructor(jso: JSONObject) : super() {
            fromJSON(jso)
        }
        constructor(key: String, uses: Int) : super() {
            this.key = key
            this.uses = uses
        }
    }


    // Orders tuples by descending uses. With counts 5 and 2, the comparison gives 2 - 5 = -3, so
    // the tuple with 5 comes first.
    protected inner class UsesComparer : java.util.Comparator<Tuple> {
        override fun compare(o1: Tuple, o2: Tuple): Int {
            return o2.uses - o1.uses
        }
    }

    private var list = mutableListOf<Tuple>()

    // The list is already empty when this runs, so a missing or unreadable file leaves no entries.
    init {
        try {
            load(ctx, FREQ_USED_DIRECTORY, name) // Load
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //=================================================
    /**
     * Get Keys
     * - Returns keys ordered by count of usage
     * @return
     */
    val keys: List<String>
        get() {
            val result = ArrayList<String>()
            try {
                // Sorts the stored list in place, so every read reorders it. The sort is stable,
                // so keys with equal counts keep their current relative order.
                Collections.sort(list, UsesComparer())
                for (t in list) {
                    if (t.key != null) {
                        result.add(t.key!!)
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "No Frequently Used")
            }

            return result
        }

    fun getUsedCount(key: String): Int {
        try {
            for (t in list) {
                if (t.key == key) {
                    return t.uses
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // -1 means the key has no entry.
        return -1
    }

    fun increment(key: String) {
        try {
            // A key seen for the first time starts at 0, so one increment leaves it at 1.
            var t: Tuple? = list.firstOrNull{it.key == key}
            if (t == null) {
                t = Tuple(key, 0)
                list!!.add(t)
            }
            t!!.inc()

            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun decrement(key: String) {
        try {
            // An unknown key is added at 0 and then decremented, so it is stored with -1.
            var t: Tuple? = list.firstOrNull{it.key == key}
            if (t == null) {
                t = Tuple(key, 0)
                list!!.add(t)
            }
            t!!.dec()

            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun clear(key: String) {
        try {
            val t = list.firstOrNull{it.key == key}
            if (t != null) {
                list!!.remove(t)
            }

            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun clearAll() {
        try {
            list = ArrayList<Tuple>()

            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Save File
     */
    @Throws(Exception::class)
    protected fun saveFile() {
        // Logs the full JSON and the target location, then writes under the RUNTIME directory with
        // this counter's name, which is the same place the constructor loads from.
        Log.e(TAG, "" + toJSON().toString(4))
        Log.e(TAG, FREQ_USED_DIRECTORY+" "+name)
        this.save(ctx, FREQ_USED_DIRECTORY, name)

    }


    //=================================================
    // To/From JSON
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_LIST)) {
                val jsonList = jso.getJSONArray(PROP_LIST)

                // The list is replaced only when the JSON contains a list array.
                list = ArrayList<Tuple>(jsonList.length())
                for (l in 0 until jsonList.length()) {
                    list!!.add(Tuple(jsonList.getJSONObject(l)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            // List
            val list = JSONArray()
            for (t in this.list) {
                list.put(t.toJSON())
            }
            jso.put(PROP_LIST, list)

            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }

    companion object {
        private val PROP_LIST = "list"

        private val FREQ_USED_DIRECTORY = "RUNTIME"

        private val TAG = "ACFrequentlyUsed"
    }
}
