/*
 * Parses a dosage entry: after the base class's shallow read, the title is split into generic and
 * brand names and given a sort order. getNameBrandList then splits the brand part on its first
 * comma. Parse errors are printed, and fields already set keep their values.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * Holds Dosage Information
 */
class SCDosage(jso: JSONObject) : JsonableBase() {

    var id: String? = null
    var title: String? = null
    var longTitle:String = ""
    var ga_title: String? = null
    var text: String? = null
    var author: String? = null
    var copyright: String? = null
    var gaLongTitle = ""
    var nameGeneric = ""
    var nameBrand = ""

    var shortTitle = ""
    // Sort order: acetaminophen first, ibuprofen second, others after
    var order = 2


    init {
        fromJSON(jso)
    }

    /**
     * Gets a list of nameBrand values
     * @return ArrayList of Brand Names
     */
    fun getNameBrandList(): ArrayList<String>? {
        if (nameBrand == "") return null
        val nameBrandList = ArrayList<String>()
        // Only the first comma past index 0 splits, and the two characters after it are skipped:
        // "X, Y" gives ["X", "Y"], while "X, Y, Z" gives ["X", "Y, Z"].
        if (nameBrand.indexOf(",") > 0) {
            val nameBrand0 = nameBrand.substring(0, nameBrand.indexOf(","))
            nameBrandList.add(0, nameBrand0)
            val nameBrand1 = nameBrand.substring(nameBrand.indexOf(",") + 2)
            nameBrandList.add(1, nameBrand1)
        } else {
            nameBrandList.add(0, nameBrand)
        }
        return nameBrandList
    }


    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // extracts Generic and Brand Names with some rudimentary parsing
            if (title != null) {
                // Example: "Ibuprofen (X, Y)" gives nameGeneric and shortTitle "Ibuprofen",
                // nameBrand "X, Y" and order 1; a title with no " (" past index 0 becomes
                // nameGeneric and shortTitle whole.
                val nameIndex = title!!.indexOf(" (")
                if (nameIndex > 0) {
                    val startBrand = nameIndex + 2
                    // With no ")" the substring below throws, so parsing stops after nameGeneric,
                    // leaving nameBrand, shortTitle and order as they were.
                    val endBrand = title!!.indexOf(")")
                    nameGeneric = title!!.substring(0, nameIndex)
                    nameBrand = title!!.substring(startBrand, endBrand)
                    shortTitle = nameGeneric
                } else {
                    nameGeneric = title!!
                    shortTitle = title!!
                }

                // The prefix check is case-sensitive; any other title keeps order 2.
                if (title!!.startsWith("Aceta")) {
                    order = 0
                } else if (title!!.startsWith("Ibup")) {
                    order = 1
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
}
