/*
 * Defines an action that shares the application, with its share methods read from a JSON array.
 * fromJSON fills methods, and execute opens a new share sheet that is given this action. Without
 * the shareMethods key, methods stays null.
 */
package com.velvetro.acframework.data.action

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.fragment.ACShareSheet

import org.json.JSONObject

class ACShareApplicationAction(host:ACHostActivity): ACAction(host,
    ACTION_TYPE_SHARE_APPLICATION)
{
     companion object
     {
         const val ACTION_TYPE_SHARE_APPLICATION = "shareApplication"
         protected const val PROP_SHARE_METHODS = "shareMethods"
     }
    internal var methods: MutableList<ACActionElement>? = null

    fun getMethods(): List<ACActionElement>? {
        return methods
    }

    override fun fromJSON(jso: JSONObject)
    {
        // Any parse error, in the base fields or in one method, is printed and swallowed. Methods
        // then keeps only the entries added before the failure.
        try {
            super.fromJSON(jso)
            if (jso.has(PROP_SHARE_METHODS)) {
                val array = jso.getJSONArray(PROP_SHARE_METHODS)
                // Each parse that has the key replaces the list instead of adding to it. The
                // list's initial capacity is the array length.
                methods = ArrayList(array.length())
                val len = array.length()
                var i = 0
                while (i < len) {
                    val method = ACActionElement(host)
                    val methodJson = array.getJSONObject(i)
                    method.fromJSON(methodJson)
                    methods?.add(method)
                    i++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun execute(): Boolean {

        val dialog = ACShareSheet()
        dialog.setShareAction(this)
        // A fresh sheet is shown on every call, through the host's support fragment manager, under
        // the tag shareApplication.
        dialog.show(host.supportFragmentManager, "shareApplication")

        return true
    }

}
