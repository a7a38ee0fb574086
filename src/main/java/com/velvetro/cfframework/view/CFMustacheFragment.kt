/*
 * Holds the data a mustache template renders for this fragment: one lazily built CFMustacheObj
 * carries a style, a string map and a contact-info map. setObj and setCIObj each create the object
 * on first use and then replace only their own map, so they can be called in either order. The
 * activity passed in is used only when the object is first created.
 */
package com.velvetro.cfframework.view

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.mustache.CCMustacheStyle
import com.velvetro.cfframework.model.CFContactInfo

class CFMustacheFragment : ACMustacheFragment() {

    companion object {
        const val VIEW_NAME = "CFMustache"
    }

    class CFMustacheObj(acHostActivity: ACHostActivity) {
        var style: CCMustacheStyle
        var map: Map<String, String>
        var ciMap: Map<String, List<CFContactInfo>>

        init {
            style = CCMustacheStyle(acHostActivity)
            map = mapOf()
            ciMap = mapOf()
        }
    }

    private var cfObj: CFMustacheObj? = null

    /**
     * Returns null until either setter has run.
     */
    override fun getMustacheObject(): Any? {
        return cfObj
    }

    fun setObj(acHostActivity: ACHostActivity, map: Map<String, String>) {
        if (cfObj == null) {
            cfObj = CFMustacheObj(acHostActivity)
        }
        cfObj?.map = map
    }

    fun setCIObj(acHostActivity: ACHostActivity, ciMap: Map<String, List<CFContactInfo>>) {
        if (cfObj == null) {
            cfObj = CFMustacheObj(acHostActivity)
        }
        cfObj?.ciMap = ciMap
    }
}
