/*
 * Builds an ordered list of SCCategory, either from a JSON array or by filtering an SCBodyAreaList
 * for children or adults, then serves titles, lookup by id and access by position. The list is
 * declared last, yet it is initialized before either constructor body runs.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import org.json.JSONArray
import org.json.JSONException

/**
 * Index of categories, built either from JSON or from a body area list.
 */
class SCCategoryIndex {
    /**
     * JSON-based constructor
     */
    @Throws(JSONException::class)
    constructor(ary: JSONArray?) {
        if (ary != null) {
            list.clear()
            for (i in 0 until ary.length()) {
                // Each id is the element's position as a string ("0", "1", ...), the title comes
                // from "category" and the body area id from "id"; a missing key throws
                // JSONException out of the constructor.
                list.add(SCCategory(ary.getJSONObject(i).getString("category"), "" + i, "", ary.getJSONObject(i).getString("id")))
            }
        }
    }

    /**
     * Data Model constructor
     */
    constructor (isPeds: Boolean, bodyAreaList: SCBodyAreaList?) {
        if (bodyAreaList != null) {
            for (i in 0 until bodyAreaList.size()) {
                val bodyArea = bodyAreaList.get(i)
                // An area with age BOTH passes in both modes; CHILD passes only when isPeds, ADULT
                // only when not.
                if (bodyArea != null && (isPeds && bodyArea.showForPeds() || !isPeds && bodyArea.showForAdults())) {
                    list.add(SCCategory(bodyArea.title ?: "", bodyArea.id ?: "", bodyArea.imgName ?: ""))
                }
            }
        }
    }

    fun getStrings():List<String> {
        val retList = ArrayList<String>(this.list.size)
        for (i in this.list.indices) {
            retList.add(i, this.list[i].title)
        }
        return retList
    }

    fun getById(id:String) : SCCategory? {
        for (scCategory in list) {
            if (scCategory.id == id) return scCategory
        }
        return null
    }

    fun size():Int {
        return list.size
    }

    operator fun get(i:Int):SCCategory {
        // Unlike SCBodyAreaList, an index out of range throws.
        return list[i]
    }

    private val list = mutableListOf<SCCategory>()
}
