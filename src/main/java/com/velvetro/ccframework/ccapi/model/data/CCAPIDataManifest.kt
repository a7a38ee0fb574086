/*
 * Holds a manifest: five lists of CCAPIDataFile entries, named img, menu, view, onboard and
 * onboardGroup, each read from a JSON array under the key of the same name. The constructor fills
 * the lists through fromJSON. toJSON rebuilds every array from the current lists, on top of the
 * shallow base output.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class CCAPIDataManifest(jso : JSONObject) : JsonableBase()
{
    companion object
    {
        private const val TAG : String = "CCAPIDataManifest"

        private const val PROP_IMG : String = "img"
        private const val PROP_MENU : String = "menu"
        private const val PROP_VIEW : String = "view"
        private const val PROP_ONBOARD : String = "onboard"
        private const val PROP_ONBOARD_GROUP : String = "onboardGroup"
    }

    /**
     * The lists are created empty here, before the init block, because fromJSON clears and appends
     * to them during construction.
     */
    var img : MutableList<CCAPIDataFile> = mutableListOf()
    var menu : MutableList<CCAPIDataFile> = mutableListOf()
    var view : MutableList<CCAPIDataFile> = mutableListOf()
    var onboard : MutableList<CCAPIDataFile> = mutableListOf()
    var onboardGroup : MutableList<CCAPIDataFile> = mutableListOf()

    init
    {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            fromJSONShallow(jso)

            // A list is cleared and refilled only when its key is present, so a missing key keeps
            // whatever the list already held.
            if (jso.has(PROP_IMG))
            {
                val myImg = jso.getJSONArray(PROP_IMG)
                img.clear()
                for(i in 0 until myImg.length())
                {
                    // An entry that is not an object throws. The list keeps the entries added so
                    // far, and the keys after it are not read.
                    img.add(CCAPIDataFile(myImg.getJSONObject(i)))
                }
            }

            if (jso.has(PROP_MENU))
            {
                val myMenu = jso.getJSONArray(PROP_MENU)
                menu.clear()
                for(i in 0 until myMenu.length())
                {
                    menu.add(CCAPIDataFile(myMenu.getJSONObject(i)))
                }
            }

            if (jso.has(PROP_VIEW))
            {
                val myView = jso.getJSONArray(PROP_VIEW)
                view.clear()
                for(i in 0 until myView.length())
                {
                    view.add(CCAPIDataFile(myView.getJSONObject(i)))
                }
            }

            if (jso.has(PROP_ONBOARD))
            {
                val myOnboard = jso.getJSONArray(PROP_ONBOARD)
                onboard.clear()
                for(i in 0 until myOnboard.length())
                {
                    onboard.add(CCAPIDataFile(myOnboard.getJSONObject(i)))
                }
            }

            if (jso.has(PROP_ONBOARD_GROUP))
            {
                val myOnboardGroup = jso.getJSONArray(PROP_ONBOARD_GROUP)
                onboardGroup.clear()
                for(i in 0 until myOnboardGroup.length())
                {
                    onboardGroup.add(CCAPIDataFile(myOnboardGroup.getJSONObject(i)))
                }
            }
        }
        catch (e:Exception)
        {
            // Errors are printed and swallowed, so a failed parse still yields a constructed
            // object with partly filled lists.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject
    {
        try
        {
            // All five arrays are always written, even when empty. A key missing on read therefore
            // comes back as an empty array.
            val jso = super.toJSONShallow()
            var jsa:JSONArray

            // A fresh array is made for each key so that no two properties share entries.
            jsa = JSONArray()
            for (v in img)
            {
                jsa.put(v.toJSON())
            }
            jso.put(PROP_IMG, jsa)

            jsa = JSONArray()
            for (v in menu)
            {
                jsa.put(v.toJSON())
            }
            jso.put(PROP_MENU, jsa)

            jsa = JSONArray()
            for (v in view)
            {
                jsa.put(v.toJSON())
            }
            jso.put(PROP_VIEW, jsa)

            jsa = JSONArray()
            for (v in onboard)
            {
                jsa.put(v.toJSON())
            }
            jso.put(PROP_ONBOARD, jsa)

            jsa = JSONArray()
            for (v in onboardGroup)
            {
                jsa.put(v.toJSON())
            }
            jso.put(PROP_ONBOARD_GROUP, jsa)

            return jso
        }
        catch (e:Exception)
        {
            e.printStackTrace()
            // Any failure returns an empty object rather than a partial one.
            return JSONObject()
        }

    }

}
