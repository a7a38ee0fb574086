/*
 * Holds one version record as plain fields with defaults, such as ids, the name, major, minor and
 * rev numbers, status and modified time. It can be created empty or filled from JSON.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class CCAPIDataVer() : JsonableBase()
{
    companion object
    {
        private const val TAG : String = "CCAPIDataVer"
    }
    var id: Int = 0
    var name: String = ""
    var app_id: Int = 0
    var lang: String = ""
    var major: Int = 0
    var minor: Int = 0
    var rev: Int = 0
    var partial: Boolean = false
    var description: String = ""
    var type: String = ""
    var tags: String = ""
    var org_code: String = ""
    var status: String = ""
    var nav_menu: Int = 0
    var onboard_group: Int = 0
    var modified: Long = 0
    var notifications_menu: Int = 0
    var update_onboard_group: Int = 0

    /**
     * The JSON constructor first runs the no-arg constructor, so all defaults are set before the
     * inherited fromJSON runs.
     */
    constructor(jso : JSONObject) : this()
    {
        fromJSON(jso)
    }
}
