/*
 * Parses one onboarding page and resolves its tile element in one of two ways. When the JSON has a
 * parentTilePointer key, the page first looks for a matching element in the host's navigation
 * menu. If there is no match, or there is no pointer key, it deserializes an embedded tileElement
 * object with Gson. Any exception is printed and leaves the page partly filled.
 */
package com.velvetro.ccframework.ccapi.model.view

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import com.google.gson.Gson
import org.json.JSONObject

class CCModularOnboardingPage(jso: JSONObject, ccHost: CCHostActivity) : JsonableBase() {
    var parentTilePointer: String? = null
    var tileElement: CCAPIElement? = null

    var title: String? = null
    var message: String? = null

    protected var ccHost: CCHostActivity
    protected var navMenu: CCAPIMenu?

    companion object {
        private val TAG = "CCModularOnboardingPage"
        const val PROP_TILE_ELEMENT = "tileElement"
        const val PROP_PARENT_TILE_POINTER = "parentTilePointer"
    }

    init {
        this.ccHost = ccHost
        // navMenu is read once, before parsing, so the tile lookup sees the menu as the host holds
        // it at construction time.
        this.navMenu = ccHost.navMenu
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // base parsing
            fromJSONShallow(jso)

            // parse the tile element
            if (jso.has(PROP_PARENT_TILE_POINTER)) {

                Log.e(TAG, "data has parentTilePointer")
                // The match compares against the parentTilePointer field as it stands after
                // fromJSONShallow. A menu match wins, and the embedded tileElement is only a
                // fallback.
                val success: Boolean = fillTileFromParent()

                if (!success) {
                    Log.e(TAG, "fillTileFromParent() failed")
                    if (jso.has(PROP_TILE_ELEMENT)) {
                        Log.i(TAG, "data has tileElement")
                        val json: String = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                        // Gson maps the embedded object's JSON text straight onto CCAPIElement,
                        // separately from the org.json parsing above.
                        tileElement = Gson().fromJson(json, CCAPIElement::class.java)
                    }
                }
            } else if (jso.has(PROP_TILE_ELEMENT)) {
                Log.i(TAG, "data has tileElement")
                val json: String = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                tileElement = Gson().fromJson(json, CCAPIElement::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scans only the first menu section, checking elements and then each element's values in
     * order, and keeps the first element whose value equals parentTilePointer. For example, with
     * values ["a","b"] and the pointer "b", that element becomes tileElement. Returns false if the
     * menu, its sections or its elements are null, or if nothing matches.
     */
    private fun fillTileFromParent(): Boolean {
        val elements: List<CCAPIElement>? = navMenu?.sections?.get(0)?.elements

        if (elements != null) {
            for (element in elements) {
                for (value: CCAPIValue in element.values!!) {
                    if (value.value == parentTilePointer) {
                        tileElement = element
                        return true
                    }
                }
            }
        }

        return false
    }

}
