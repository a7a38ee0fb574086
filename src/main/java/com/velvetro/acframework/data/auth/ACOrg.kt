/*
 * Pairs an organisation code with its name and converts it to and from JSON through the base
 * class's shallow read and write.
 */
package com.velvetro.acframework.data.auth

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class ACOrg():JsonableBase()
{
    var org_code:String ?= null
    var org_name:String ?= null

    constructor(org_code:String, org_name:String):this()
    {
        this.org_code = org_code
        this.org_name = org_name
    }

    override fun fromJSON(jso:JSONObject)
    {
        try
        {
            fromJSONShallow(jso)
        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }
    }

    override fun toJSON():JSONObject
    {
        try
        {
            return super.toJSONShallow()
        }
        catch(e:Exception)
        {
            e.printStackTrace()
        }

        // Reached only when the shallow write throws; the error is printed and an empty object is
        // returned.
        return JSONObject()
    }

}
