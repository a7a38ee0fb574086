/*
 * Obtains and caches two tokens from remote servers over HTTPS: a client authentication token and,
 * built on it, an authorization token. The constructor gathers the values sent with requests:
 * client id, SHA-1 fingerprint of the app's signing certificate, package name, installation id and
 * device model. It also loads the environment that supplies the authenticate endpoint and apiURL.
 * authenticate() posts identity values as JSON and wraps the reply in ACAuthenticationToken.
 * authorize() first ensures a live authentication token, then posts its access token and first org
 * code. Each token is cached in a field and reused until it expires, and the last HTTP status and
 * error text are recorded for callers.
 */
package com.velvetro.acframework.data.auth

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.velvetro.acframework.ACEnvironment
import java.io.ByteArrayInputStream
import java.io.OutputStreamWriter
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ACAuthClient
constructor(ctx : Context, velveTroClientId : String, envFilename : String) {

	// Cached tokens, returned again while shouldntHaveExpired() holds, otherwise cleared or
	// replaced on the next request.
	private var authenticate_token: ACAuthenticationToken? = null
	private var authorize_token: ACAuthorizationToken? = null

	// Never cleared on success, so after a later successful call it may still describe an earlier
	// failure.
	var lastErr : String? = null
		private set
	var lastRespCode = 0
		private set

	var sourceId = ""
	var deviceModel = ""
	private var atcURL = ""
	var apiURL = ""
	val acEnvironment	= ACEnvironment()

	var clientId : String?
	var hash : String?


	var appId : String?

	init {
		clientId = velveTroClientId
		hash = getHash(ctx)
		appId = ctx.packageName
		sourceId = ACAppInstallation.id(ctx)
		deviceModel = retrieveDeviceModel()

		// load() must run first: it fills the environment whose apiServerBase is read two lines
		// below.
		atcURL = acEnvironment.load(ctx, envFilename).authServerBase + "authenticate/client"

		apiURL = acEnvironment.apiServerBase
	}

	override fun toString() : String {
		return "clientId=$clientId appId=$appId appHash=$hash sourceId=$sourceId"
	}

	/***********************************************************************************************
	 * Requests an authentication token from the auth server, reusing the cached one while it is
	 * still valid.
	 *
	 * @return	the authentication token, or null on failure
	 */
	fun authenticate() : ACAuthenticationToken? {

		// check last token if possible
		if ( authenticate_token!= null && authenticate_token!!.shouldntHaveExpired() ) {
			return authenticate_token
		}

		// Cleared before the request so that every failure path below ends by returning null.
		authenticate_token	= null

		var connection : HttpsURLConnection? = null
		try {
			val url = atcURL
			val u = URL(url)
			connection = u.openConnection() as HttpsURLConnection
			connection.setDoOutput          (true)
			connection.setRequestMethod     ("POST")
			connection.setRequestProperty   ("Content-Type", "application/json")
			connection.setRequestProperty   ("Accept", "application/json")
			connection.connect              ()

			val os = connection.outputStream
			val writer = OutputStreamWriter(os, "UTF-8")
			val b = JSONObject()

			b.put("grant_type", "client")
			b.put("source_identifier", sourceId)
			b.put("client_id", clientId)
			b.put("app_key_hash", hash)

			writer.write(b.toString())
			writer.flush()
			writer.close()

			// Reading responseCode completes the request. For a 404 or 410 status inputStream
			// throws FileNotFoundException; other error statuses throw an IOException, caught by
			// the general handler.
			lastRespCode = connection.responseCode
			val stream = connection.inputStream
			// The \A delimiter makes next() return the whole stream as one string, and an empty
			// body yields "".
			val s = Scanner(stream).useDelimiter("\\A")
			val response = if (s.hasNext())
				s.next()
			else
				""

			// Any non-empty body becomes a token. If it can't be parsed, the token constructor
			// only logs, and the token later fails shouldntHaveExpired() because access_token
			// stays null.
			if ("" == response ) {
				Log.e(TAG, "authenticate():: empty token received")
				lastErr = "Empty Authentication Token"
				authenticate_token = null
			}
			else
				authenticate_token = ACAuthenticationToken(response)
		} catch (e: java.io.FileNotFoundException) {
			Log.e(TAG, "authenticate():: error = " + e.message )
			Log.e(TAG, "src=$sourceId clnt=$clientId app=$appId hash=$hash")
			lastErr = "failed to authenticate: connection was null " + e.message
			if (connection != null) {
				// The error body carries the server's reason. A missing error stream is replaced
				// by an empty one, so the read below yields "".
				val stream = connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
				val s = Scanner(stream).useDelimiter("\\A")
				val result = if (s.hasNext())
					s.next()
				else
					""

				Log.e(TAG, "authenticate():: info = $result" )

				// When the server's message mentions app_key_hash, the fingerprint that was sent
				// is logged as well.
				if ( result.contains("app_key_hash"))
					Log.e(TAG, hash.toString() )

				lastErr = "authentication FileNotFoundException: $result"
			}
		} catch (e: Exception) {
			Log.e(TAG, "authenticate():: major error = " + e.message )
			lastErr = "authentication Exception: " + e.message
		}

		return authenticate_token
	}

	// Drops the cached authorization token so the next authorize() call requests a new one.
	fun burnAuthorization() {
		authorize_token = null
	}

	// Returns the cached authorization token while unexpired, otherwise requests one from
	// atzBaseURL. The cache is not keyed by URL, so a token fetched from one URL is returned for
	// another until it expires or burnAuthorization() clears it.
	fun authorize(atzBaseURL : String) : ACAuthorizationToken? {
		// check last token if possible
		if (  authenticate_token == null
			|| !authenticate_token!!.shouldntHaveExpired() ) {
			authenticate()
		}

		// Checked again because authenticate() may have failed; no authorization request is made
		// without a live authentication token.
		if (  authenticate_token == null
			|| !authenticate_token!!.shouldntHaveExpired() ) {
			return null
		}

		val url = atzBaseURL

		if (  authorize_token != null
			&& authorize_token!!.shouldntHaveExpired() ) {
			return authorize_token
		}

		var connection : HttpsURLConnection? = null
		try {
			val u = URL(url)
			connection = u.openConnection() as HttpsURLConnection
			connection.setDoOutput          (true)
			connection.setRequestMethod     ("POST")
			connection.setRequestProperty   ("Content-Type", "application/json")
			connection.setRequestProperty   ("Accept", "application/json")
			connection.connect              ()

			val os = connection.outputStream
			val writer = OutputStreamWriter(os, "UTF-8")

			val b = JSONObject()
			// orgCode is the first org's code or null. org.json's put removes the key for a null
			// value, so the field is then omitted.
			b.put("authentication_token", authenticate_token?.access_token)
			b.put("org_code", authenticate_token?.orgCode)
			b.put("grant_type", "authorization_code")

			writer.write(b.toString())
			writer.flush()
			writer.close()

			lastRespCode = connection.responseCode
			val stream = connection.inputStream
			val s = Scanner(stream).useDelimiter("\\A")
			val response = if (s.hasNext())
				s.next()
			else
				""

			if ("" == response ) {
				Log.e(TAG, "authorize():: empty token received")
				lastErr = "Empty Authorization token."
				authorize_token = null
			}
			else
				authorize_token = ACAuthorizationToken(response)

		} catch (e: java.io.FileNotFoundException) {
			Log.e("ACAuthClient", "authorize():: fileNotFound = " + e.message )
			lastErr = "failed to authorize: connection was null " + e.message
			if (connection != null) {
				val stream = connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
				val s = Scanner(stream).useDelimiter("\\A")
				val result = if (s.hasNext())
					s.next()
				else
					""

				Log.e(TAG, "info = $result" )

				e.printStackTrace()

				lastErr = "authorize FileNotFoundException: $result"
			}
		} catch (e: Exception) {
			Log.e(TAG, "major error = " + e.message )
			e.printStackTrace()
			lastErr = "authorize Exception: " + e.message
		}

		 return authorize_token
	}

	// Returns the SHA-1 of the first signing certificate's encoding as colon-separated upper-case
	// hex, so 20 bytes give 59 characters. Any failed step yields an empty string.
	@Suppress("DEPRECATION")
	private fun getHash(ctx : Context) : String {
		var comprint = ""

		if (ctx == null)
			return comprint

		val pm = ctx.packageManager
		val packageName = ctx.packageName
		val flags = PackageManager.GET_SIGNATURES

		var packageInfo: PackageInfo? = null
		try {
			packageInfo = pm.getPackageInfo(packageName, flags)
		} catch (e: PackageManager.NameNotFoundException) {
			e.printStackTrace()
		}

		if (packageInfo == null) {
			return comprint
		}

		val signatures = packageInfo!!.signatures
		if (signatures.isEmpty()) {
			return comprint
		}
		// Only the first signature is used, so with several signers the result depends on their
		// order.
		val cert = signatures[0].toByteArray()

		val input = ByteArrayInputStream(cert)

		var cf: CertificateFactory? = null
		try {
			cf = CertificateFactory.getInstance("X509")
		} catch (e: CertificateException) {
			e.printStackTrace()
		}

		var c: X509Certificate? = null
		if (cf != null) {
			try {
				// If parsing fails, c stays null and the empty string is returned.
				c = cf!!.generateCertificate(input) as X509Certificate
			} catch (e: CertificateException) {
				e.printStackTrace()
			}
		}
		else
			return comprint

		if (c != null) {
			try {
				val md = MessageDigest.getInstance("SHA1")
				val publicKey = md.digest(c.encoded)
				comprint = byte2HexFormatted(publicKey)
			} catch (e1: Exception) {
				e1.printStackTrace()
			}
		}

		return comprint
	}

	/***********************************************************************************************
	 * retrieve the model string for this device
	 *
	 * @return	the model string for this device
	 */

	private fun retrieveDeviceModel() : String {
		val manufacturer	= Build.MANUFACTURER
		val retVal		= Build.MODEL

		// The comparison is case-sensitive. With manufacturer "X", model "X 5" stays "X 5", while
		// model "Y5" becomes "X Y5".
		if (!retVal.startsWith(manufacturer)) {
			return "$manufacturer $retVal"
		}

		return retVal
	}

	companion object {
		private val TAG = "ACAuthClient"

		/**
		 * Formats bytes as upper-case hex pairs separated by colons.
		 *
		 * @param arr	the bytes to format
		 * @return	the formatted string, or "00" if arr is null
		 */
		fun byte2HexFormatted(arr: ByteArray?): String {
			if (arr == null)
				return "00"

			val str = StringBuilder(arr!!.size * 2)
			for (i in arr!!.indices) {
				// toHexString sign-extends negative bytes: 0xAB (-85) gives "ffffffab", trimmed
				// below to its last two digits "ab". 0x05 gives "5", padded to "05".
				var h = Integer.toHexString(arr!![i].toInt())
				val l = h.length
				if (l == 1)
					h = "0$h"
				if (l > 2)
					h = h.substring(l - 2, l)
				str.append(h.toUpperCase())
				if (i < arr!!.size - 1)
					str.append(':')
			}
			return str.toString()
		}
	}
}
