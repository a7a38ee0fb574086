/*
 * Holds an access token parsed from a JSON string whose "authorization" object carries the token
 * fields, plus optional role and organisation privilege lists. The constructor parses the string.
 * fromJSON then reads the plain fields through the base class's shallow read and the two lists by
 * hand, and toJSON writes them back the same way. Expiry is kept as epoch seconds in expires_at,
 * set either relative to now through expires_in or absolutely through setExpires_at, and
 * shouldntHaveExpired compares it with the clock.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.createJSONArray
import com.velvetro.acframework.json.getStringArray
import com.velvetro.acframework.json.parseJSON
import java.util.Date
import org.json.JSONObject

class ACAuthorizationToken(jsonStr:String):JsonableBase()
{
    companion object
    {
        private val TAG = "ACAuthorizationToken"

        private val PROP_ROLE_LIST = "role_list"
        private val PROP_ORG_PRIVILEGES = "org_privileges"
        private val PROP_AUTHORIZATION = "authorization"
    }


    var access_token:String ?= null
    var expires_at:Long = 0L
        private set
    var expires_in:Int = 0
        set(value)
        {
            field = value
            // Converts the relative lifetime to epoch seconds: if the clock reads 1000 s and value
            // is 3600, expires_at becomes 4600. Setting expires_in later overwrites any value
            // given to setExpires_at.
            expires_at = Date().time / 1000 + value
        }
    var user_id:String ?= null
    var role_list:List<String>? = null
        private set
    var org_privileges:List<String>? = null
        private set
    var org_code:String ?= null

    init
    {
        try
        {
            val jasonRoot = parseJSON(jsonStr)
            val jsoAuthorization = jasonRoot.getJSONObject(PROP_AUTHORIZATION)

            fromJSON(jsoAuthorization)
        }
        catch (e:Exception)
        {
            // A bad string or a missing authorization key is only logged, which leaves a null
            // token that shouldntHaveExpired reports as false.
            Log.e(TAG, ""+e.message)
        }
    }

    fun setExpires_at(expires_at:Int)
    {
        this.expires_at = expires_at.toLong()
    }

    fun shouldntHaveExpired():Boolean
    {
        var valid = false
        val current = Date().time/1000
        Log.i(TAG,"shouldntHaveExpired():: expires_at=" + expires_at + ", current=" + current.toInt())

        // A null or empty token counts as expired whatever expires_at holds.
        if(access_token.isNullOrEmpty())
            Log.e(TAG,"shouldntHaveExpired():: returning false")
        else
        {
            valid = expires_at > current.toInt()
            Log.i(TAG,"shouldntHaveExpired():: returning " + valid)
        }
        return valid
    }

    override fun toString():String
    {
        return "token=" + access_token + " expiresAt=" + expires_at + " userId=" + user_id + " shouldntHaveExpired=" + shouldntHaveExpired()
    }


    override fun fromJSON(jso:JSONObject)
    {
        try
        {
            fromJSONShallow(jso)

            if(jso.has(PROP_ROLE_LIST))
                role_list = getStringArray(jso,PROP_ROLE_LIST)

            if(jso.has(PROP_ORG_PRIVILEGES))
                org_privileges = getStringArray(jso,PROP_ORG_PRIVILEGES)
        }
        catch(e:Exception)
        {
            Log.e(TAG,e.message)
        }
    }

    override fun toJSON():JSONObject
    {
        var jso = JSONObject()

        try
        {
            jso = super.toJSONShallow()

            if(role_list != null)
                jso.put(PROP_ROLE_LIST, createJSONArray(role_list))

            if(org_privileges != null)
                jso.put(PROP_ORG_PRIVILEGES, createJSONArray(org_privileges))
        }
        catch(e:Exception)
        {
            Log.e(TAG,""+e.message)
            // Any failure yields an empty object rather than a partly filled one.
            jso = JSONObject()
        }

        return jso
    }
}
