/*
 * Sends JSON-over-HTTPS requests to paths under a fixed base URL and packs the status code, status
 * message and body text into an HttpResp instead of throwing. All POST and PUT overloads reduce to
 * one routine that writes a body, while GET and DELETE share a routine that sends none. Both
 * routines set an optional bearer token first and then the caller's headers. Failures, including
 * HTTP error statuses, are caught, and the error stream's text becomes the response body.
 */
package com.velvetro.acframework.util

import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * urlBase is joined to each path by plain concatenation, so it must carry the scheme and any
 * separating slash.
 */
class ACHttp(val urlBase: String) {
    fun sendPost(path: String, jso: JSONObject, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("POST", null, path, jso, headers)
    }

    fun sendPost(path: String, body: String, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("POST", null, path, body, headers)
    }

    /**
     * Every value is stored as its toString() text, so a map of n to 5 sends {"n":"5"} and a
     * missing value becomes the string null.
     */
    fun sendPost(path: String, map: Map<String, Any>, headers: Map<String, String>? = null): HttpResp {
        val jso = JSONObject()
        for (key in map.keys) {
            jso.put(key, map[key].toString())
        }
        return sendPutPost("POST", null, path, jso, headers)
    }


    fun sendPost(atz_tok: String?, path: String, o: JSONObject, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("POST", atz_tok, path, o, headers)
    }

    fun sendPut(atz_tok: String?, path: String, o: JSONObject, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("PUT", atz_tok, path, o, headers)
    }

    private fun sendPutPost(
            verb: String,
            atz_tok: String?,
            path: String,
            o: JSONObject,
            headers: Map<String, String>? = null
    ): HttpResp {
        val s = o.toString()
        return sendPutPost(verb, atz_tok, path, s, headers)
    }

    private fun sendPutPost(
            verb: String,
            atz_tok: String?,
            path: String,
            body: String,
            headers: Map<String, String>? = null
    ): HttpResp {
        // Declared outside the try so the catch can still read the status and error stream once a
        // connection exists.
        var urlConnection: HttpsURLConnection? = null
        // Starts with code NONE and empty text; if the URL is malformed or no connection was
        // opened, it is returned unchanged.
        val resp = HttpResp()
        try {
            val url = URL(urlBase + path)
            Log.e("authview", url.toString())
            // A non-HTTPS URL fails this cast and is handled by the catch like any other failure.
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true

            urlConnection.requestMethod = verb
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.readTimeout = CONNECTION_TIMEOUT
            urlConnection.connectTimeout = CONNECTION_TIMEOUT
            if (atz_tok != null) {
                urlConnection.setRequestProperty("authorization", "Bearer $atz_tok")
            }
            // Applied after the token, so a header with the key authorization replaces the bearer
            // value.
            if (headers != null) {
                for (key in headers.keys) {
                    urlConnection.setRequestProperty(key, headers[key])
                }
            }
            urlConnection.connect()
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            val outputStreamWriter = OutputStreamWriter(urlConnection.outputStream, "UTF-8")
            outputStreamWriter.write(body)
            outputStreamWriter.flush()
            outputStreamWriter.close()
            resp.code = urlConnection.responseCode
            // For error statuses, reading inputStream throws, which sends control to the catch
            // with resp.code already set.
            val inputStream = urlConnection.inputStream
            if (urlConnection.responseMessage != null) {
                resp.msg = urlConnection.responseMessage
            }
            resp.resp = streamToString(inputStream) ?: ""
            inputStream.close()
        } catch (e: Exception) {
            if (urlConnection != null) {
                try {
                    // errorStream is null when the server sent no error body, and errMsg then
                    // keeps the exception text.
                    val errStream = urlConnection.errorStream
                    var errMsg = "unable to create error stream for: ${e.message}"
                    if (errStream != null) {
                        errMsg = streamToString(errStream) ?: "ERROR_MSG_NULL in sendPutPost - catch"
                        errStream.close()
                    }
                    // Reading responseCode here can throw again if the exchange never happened;
                    // the inner catch then stores only that exception's message.
                    resp.code = urlConnection.responseCode
                    if (urlConnection.responseMessage != null) {
                        resp.msg = urlConnection.responseMessage
                    }
                    resp.resp = errMsg
                } catch (ex: Exception) {
                    resp.resp = ex.message ?: "ERROR_MSG_NULL in sendPutPost - catch - catch"
                }
            }
        }

        return resp
    }

    fun sendGet(path: String, headers: Map<String, String>? = null): HttpResp {
        return sendGet(null, path, headers)
    }

    fun sendGet(atz_tok: String?, path: String, headers: Map<String, String>? = null): HttpResp {
        return sendGetDelete("GET", atz_tok, path, headers)
    }

    fun sendDelete(atz_tok: String?, path: String, headers: Map<String, String>? = null): HttpResp {
        return sendGetDelete("DELETE", atz_tok, path, headers)
    }

    fun sendGetDelete(
            verb: String,
            atz_tok: String?,
            path: String,
            headers: Map<String, String>? = null
    ): HttpResp {
        var urlConnection: HttpsURLConnection? = null
        var errMsg: String = ""
        val resp = HttpResp()
        try {
            // Spaces anywhere in the joined URL become '+', so a path of q=a b is sent as q=a+b;
            // no other characters are escaped.
            val uri = URL((urlBase + path).replace(' ', '+'))
            urlConnection = uri.openConnection() as HttpsURLConnection
            urlConnection.requestMethod = verb
            urlConnection.readTimeout = CONNECTION_TIMEOUT
            urlConnection.connectTimeout = CONNECTION_TIMEOUT
            // doOutput is not set because these verbs send no body.
            urlConnection.setDoInput(true)
            if (atz_tok != null) {
                urlConnection.setRequestProperty("authorization", "Bearer $atz_tok")
            }
            if (headers != null) {
                for (key in headers.keys) {
                    urlConnection.setRequestProperty(key, headers[key])
                }
            }
            urlConnection.connect()
            // Unlike the POST path, inputStream is read before responseCode, so an error status
            // reaches the catch with the code not yet stored.
            val inputStream = urlConnection.inputStream
            resp.code = urlConnection.responseCode
            if (urlConnection.responseMessage != null) {
                resp.msg = urlConnection.responseMessage
            }
            resp.resp = (streamToString(inputStream) ?: "")
            inputStream.close()
        } catch (e: Exception) {
            // Unlike the POST path, a failure before a connection exists throws a generic
            // exception that does not carry the original cause.
            if (urlConnection == null) {
                throw Exception("HTTP Was null")
            }
            try {
                val errStream = urlConnection.errorStream
                if (errStream != null) {
                    errMsg = streamToString(errStream) ?: "ERROR_MESSAGE_NULL in sendGetDelete - catch"
                    errStream.close()
                }
                resp.code = urlConnection.responseCode
                if (urlConnection.responseMessage != null) {
                    resp.msg = urlConnection.responseMessage
                }
                resp.resp = errMsg
            } catch (ex: Exception) {
                resp.resp = ex.message ?: "ERROR_MSG_NULL in sendGetDelete - catch - catch"
            }

        }

        return resp
    }

    /**
     * Reads one character at a time until end of stream; a null stream yields an empty string, so
     * the result is never null.
     */
    private fun streamToString(istm: InputStream?): String? {
        val b = StringBuilder()
        if (istm != null) {
            val reader = BufferedReader(InputStreamReader(istm, Charsets.UTF_8))
            var i = reader.read()
            while (i != -1) {
                b.append(i.toChar())
                i = reader.read()
            }
        }
        return b.toString()
    }

    companion object {
        /**
         * Used for both the connect and the read timeout: 360 * 1000 ms is six minutes.
         */
        const val CONNECTION_TIMEOUT = 360 * 1000
    }
}
