/*
 * Holds one HTTP exchange's status code, status message and raw body text, and parses the body as
 * JSON on demand without throwing.
 */
package com.velvetro.acframework.util

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class HttpResp(
        var code: Int,
        var msg: String,
        var resp: String
) {
    /**
     * Starts with code NONE (0), meaning no status was received.
     */
    constructor() : this(NONE, "", "")

    /**
     * Bad JSON or a body that is not an object yields an object whose single object-error key
     * holds the exception message.
     */
    fun asJSONObject(): JSONObject {
        try {
            return JSONTokener(resp).nextValue() as JSONObject
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject().put("object-error", e.message)
        }
    }

    /**
     * Likewise, a non-array body yields a one-element array holding the message.
     */
    fun asJSONArray(): JSONArray {
        try {
            return JSONTokener(resp).nextValue() as JSONArray
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONArray().put(e.message)
        }
    }

    override fun toString(): String {
        return "$code $msg $resp"
    }

    companion object {
        private const val mod = "HttpResp"

        // Status Codes
        val NONE = 0
        val OK = 200
        val BAD_REQUEST = 400
        val UNAUTHORIZED = 401
        val FORBIDDEN = 403
        val NOT_FOUND = 404
        val INTERNAL_SERVER_ERROR = 500
    }
}
