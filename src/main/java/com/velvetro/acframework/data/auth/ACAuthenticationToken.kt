/*
 * Holds the authentication token parsed from the server's reply: the access token, an absolute
 * expiry, and the organisations it lists. The constructor takes the "authentication" object and
 * hands it to fromJSON, which applies the base class's shallow read and then builds the org list.
 * toJSON mirrors that layout. ACAuthClient calls shouldntHaveExpired() before reusing a cached
 * token.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.parseJSON
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ACAuthenticationToken(jsonStr: String) : JsonableBase() {

	var access_token: String? = null
	var expires_at	: Long = 0
	var orgs: MutableList<ACOrg>? = null

	/**
	 * Setting expires_in also sets expires_at to the current epoch second plus the lifetime. For
	 * example, 3600 set at second 1000 gives 4600.
	 */
	var expires_in = 0
		set(expires_in) {
			field = expires_in
			val d = Date()
			expires_at = d.getTime() / 1000 + expires_in
		}

	/**
	 * Only the first org is consulted, and both getters give null when orgs is null or empty.
	 */
	val orgCode: String?
		@JsonIgnore
		get() = if (orgs == null || orgs!!.isEmpty())
			null
		else {
			if ( orgs?.get(0) != null ) {
				orgs!![0].org_code
			} else null
		}
	val orgName: String?
		@JsonIgnore
		get() = if (orgs == null || orgs!!.isEmpty())
			null
		else {
			if ( orgs?.get(0) != null ) {
				orgs!![0].org_name
			} else null
		}

	/**
	 * Parse failures are only logged, leaving access_token null, so the token reports itself
	 * expired.
	 */
	init {
		try {
			fromJSON(parseJSON(jsonStr).getJSONObject(PROP_AUTHENTICATION))
		} catch (e: Exception) {
			Log.e(TAG,e.message)
		}

	}

	fun getOrg(position: Int): ACOrg? {
		return if ( orgs == null || orgs!!.isEmpty() || position < 0 || position >= orgs!!.size ) null
			else orgs!![position]
	}

	override fun toString() : String {
		return "token=$access_token expiresAt=$expires_at orgCode=$orgCode"
	}

	@JsonIgnore
	fun shouldntHaveExpired() : Boolean {
		val d = Date()

		Log.i(TAG, "shouldntHaveExpired():: expires_at=" + expires_at + ", current=" + (d.getTime() / 1000).toInt())

		if ( access_token == null || access_token!!.isEmpty() ) {
			Log.e(TAG, "shouldntHaveExpired():: returning false")
			return false
		}

		Log.i(TAG, "shouldntHaveExpired():: returning " + (expires_at > (d.getTime() / 1000).toInt()) )
		return expires_at > (d.getTime() / 1000).toInt()
	}

	override fun fromJSON(jso: JSONObject) {
		try {
			fromJSONShallow(jso)
			if (jso.has(PROP_ORGS)) {
				val arr = jso.getJSONArray(PROP_ORGS)
				// A present orgs key replaces any existing list; without it orgs keeps its
				// previous value.
				orgs = ArrayList<ACOrg>(arr.length())
				for (i in 0 until arr.length()) {
					val o = ACOrg()
					o.fromJSON(arr.getJSONObject(i))
					orgs?.add(o)
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	override fun toJSON(): JSONObject {
		try {
			val b = toJSONShallow()

			if (orgs != null) {
				val arr = JSONArray()
				for (o in orgs!!) {
					arr.put(o.toJSON())
				}
				b.put(PROP_ORGS, arr)
			}

			return b
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return JSONObject()
	}

	companion object {

		private val TAG = "ACAuthenticationToken"

		private val PROP_AUTHENTICATION = "authentication"
		val PROP_ORGS = "orgs"
	}

}
