/*
 * Gets an authorization token for the app from an auth server and exposes it as LiveData, using
 * config files read from app storage or bundled assets. Construction reads the client id, the
 * signing-certificate hash and a persisted source id, then the server base URLs from the env
 * config. The first read of authorizationToken starts a background task. That task authenticates
 * as a client, then exchanges the authentication token and its org code for an authorization
 * token. The asset helpers share one layout, directory/lang/filename, under both the files dir and
 * the assets, and a copy in the files dir takes precedence over the bundled one.
 */
package com.velvetro.ccframework.viewModel

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.ACApplication
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthenticationToken
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.acframework.util.ACHttp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener

open class CCAuthViewModel(application: Application) : AndroidViewModel(application) {

    // app config & helpers
    private val envConfig = "ac_env.json"
    private val appConfig = "application.json"
    /**
     * Property initializers and the init block run in declaration order, so appConfig must stay
     * above clientId, and these three calls run before authBaseUrl and apiBaseUrl are set.
     */
    private val clientId = getClientId()
    private val appKeyHash = getHash()
    private val sourceId = getSourceId()

    // server base
    protected var authBaseUrl: String
    protected var apiBaseUrl: String

    // auth
    protected var autc: ACAuthenticationToken? = null
    protected var autz: ACAuthorizationToken? = null
    private var org_code: String = ""

    /**
     * Lazy, so nothing contacts the server until the first access. That access starts
     * authorizeAsync and returns the still-empty LiveData, which is filled once the task finishes.
     */
    val authorizationToken : MutableLiveData<String> by lazy {
        val liveData = MutableLiveData<String>()

        // init
        authorizeAsync()

        liveData
    }

    protected fun authorizeAsync(): Unit {
        // doInBackground runs authorize off the main thread, and onPostExecute then sets the value
        // on the main thread. Observers can therefore get the token twice, once from authorize's
        // postValue and once here, or get the error string when autz stays null.
        object : AsyncTask<Void, Void, String>() {
            override
            fun doInBackground(vararg params: Void): String {
                authorize()
                return autz?.access_token ?: "ERR: NULL TOKEN"
            }
            override fun onPostExecute(result: String?) {
                authorizationToken.value = result
            }
        }.execute()
    }

    init {
        // A missing or unparsable env file gives null, which leaves both base URLs empty.
        val server = getJSONAsset("config", envConfig, NO_LANG)
        authBaseUrl = server?.getString("authServerBase") ?: ""
        apiBaseUrl = server?.getString("apiServerBase") ?: ""
    }

    // getJSONAsset returns the parsed JSON object of an asset, or null if it cannot be read or parsed.
    fun getJSONAsset(directory: String, filename: String, lang: String): JSONObject? {
        var jsonObject : JSONObject? = null
        try {
            val tokener = JSONTokener(String(getBytesAsset(directory, filename, lang), Charsets.UTF_8))
            // A top-level array or any other non-object value fails this cast. The exception is
            // caught like a read error, and null is returned.
            jsonObject = tokener.nextValue() as JSONObject
        } catch (e: Exception) {
            Log.e(TAG, "getJSONAsset error:: ${e.message}")
        }
        return jsonObject
    }

    // getBytesAsset returns the bytes of an asset, preferring a stored copy in the files dir over the bundled asset.
    fun getBytesAsset(directory: String, filename: String, lang: String): ByteArray {
        val application = getApplication<ACApplication>()
        val jsonFile = File(application.applicationContext.filesDir, buildPath(directory, filename, lang))
        val bufferSize = 4096
        val buffer = ByteArray(bufferSize)
        val outputStream = ByteArrayOutputStream()

        // The same relative path is used in both places, e.g. config/ac_env.json, so a file
        // written by putBytesAsset shadows the bundled asset from then on. A missing asset makes
        // open throw, which getJSONAsset catches.
        val inputStream: InputStream = if (jsonFile.exists()) FileInputStream(jsonFile) else application.assets.open(buildPath(directory, filename, lang))

        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        var n = inputStream.read(buffer)
        while (n != -1) {
            outputStream.write(buffer, 0, n)
            n = inputStream.read(buffer)
        }
        inputStream.close()
        return outputStream.toByteArray()
    }

    // putJSONAsset writes JSON asset.
    fun putJSONAsset(directory: String, filename: String, lang: String, jso: JSONObject?): Unit {
        // A null object writes nothing.
        if (jso != null) {
            try {
                putBytesAsset(directory, filename, lang, jso.toString().toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                Log.e(TAG, "putJSONAsset error:: ${e.message}")
            }
        }
    }

    // putBytesAsset writes raw bytes asset.
    fun putBytesAsset(directory: String, filename: String, lang: String, bytes: ByteArray): Unit {
        val application = getApplication<ACApplication>()
        val dir = File(application.applicationContext.filesDir, buildDirPath(directory, lang))
        // Creates the directory, e.g. install/, before the file so that createNewFile has a parent
        // to create it in. FileOutputStream then replaces any existing content.
        dir.mkdirs()
        val jsonFile = File(application.applicationContext.filesDir, buildPath(directory, filename, lang))
        jsonFile.createNewFile()
        FileOutputStream(jsonFile).use { fos -> fos.write(bytes) }
    }

    /**
     * Blank parts are skipped together with their separator: ("install", "sid.json", NO_LANG)
     * gives install/sid.json, while ("config", "a.json", "en") gives config/en/a.json.
     */
    fun buildPath(directory: String, filename: String, lang: String): String {
        val builder = StringBuilder()
        if (directory.isNotBlank()) {
            builder.append(directory)
            builder.append(File.separator)
        }
        if (lang.isNotBlank()) {
            builder.append(lang)
            builder.append(File.separator)
        }
        builder.append(filename)
        return builder.toString()
    }

    /**
     * Builds the same prefix as buildPath without the filename, ending with a separator, so it
     * names the parent of the file that buildPath points to.
     */
    fun buildDirPath(directory: String, lang: String): String {
        val builder = StringBuilder()
        if (directory.isNotBlank()) {
            builder.append(directory)
            builder.append(File.separator)
        }
        if (lang.isNotBlank()) {
            builder.append(lang)
            builder.append(File.separator)
        }
        return builder.toString()
    }

    // currently does nothing
    protected fun burnToken() {
    }

    protected fun authorize()
    {
        // check & authenticate
        if (autc == null || (autc != null && !autc?.shouldntHaveExpired()!!)) {
            authenticate()
        }
        // authorize
        val http = ACHttp(authBaseUrl)
        val headers = mapOf("Accept" to "application/json")
        // Sends the authentication token and the org code set by authenticate. An empty string is
        // sent when there is no access_token.
        val params = mutableMapOf("authentication_token" to (autc?.access_token ?: ""),
                "org_code" to org_code,
                "grant_type" to "authorization_code")
        val resp = http.sendPost("authorize", params, headers)
        if (resp.code == 200) {
            autz = ACAuthorizationToken(resp.resp)
            // Reads the access token from authorization.access_token in the response body.
            // postValue is used because this runs on the background thread.
            authorizationToken.postValue(resp.asJSONObject().getJSONObject("authorization").getString("access_token"))
            Log.i(TAG, "Authorized!")
        } else
            Log.e(TAG, "Authorization failed: ${resp.code} : ${resp.msg} : ${resp.resp}")
    }

    protected fun authenticate() {
        // authenticate
        val http = ACHttp(authBaseUrl)
        Log.w(TAG, "appKeyHash=${appKeyHash}")
        val params = mutableMapOf("grant_type" to "client",
                "source_identifier" to sourceId,
                "client_id" to clientId,
                "app_key_hash" to appKeyHash)
        val headers = mapOf("Accept" to "application/json")
        val resp = http.sendPost("authenticate/client", params, headers = headers)
        if (resp.code == 200) {
            resp.asJSONObject().getJSONObject("authentication")
            Log.i(TAG, "Authenticated!")
        } else
            Log.e(TAG, "Authentication failed: ${resp.code} : ${resp.msg} : ${resp.resp}")
        // The token and org code are taken from the response body whatever the status code, and
        // authorize sends them next.
        autc = ACAuthenticationToken(resp.resp)
        org_code = autc?.orgCode ?: ""
    }

    private fun getClientId(): String {
        val id = getJSONAsset("config", appConfig, NO_LANG)?.getString("client_id")
        Log.e(TAG, id ?: "NO id FOUND!!")
        return id ?: ""
    }

    /**
     * Get the source id. It is generated once and persisted in the install directory,
     * so it stays the same for the life of the application install.
     * @return sourceId Source identifier, or install identifier.
     */
    private fun getSourceId(): String {
        // On the first run no install/sid.json exists in the files dir or the assets, so the null
        // result leads to a new random UUID being saved. Later runs read the saved id, which keeps
        // it fixed across launches.
        var sourceId = getJSONAsset(INSTALL_DIR, SOURCE_ID_FILE, NO_LANG)
        if (sourceId == null) {
            val id = UUID.randomUUID()
            sourceId = JSONObject()
            sourceId.put(SOURCE_ID_PROPERTY, id.toString())
            putJSONAsset(INSTALL_DIR, SOURCE_ID_FILE, NO_LANG, sourceId)
        }
        return sourceId.getString(SOURCE_ID_PROPERTY)
    }

    /**
     * Get the SHA1 hash of the application's signing certificate, sent to the auth server
     * to identify the app.
     * @return hash Hash result, or an empty string if it cannot be computed.
     */
    private fun getHash(): String {
        var ctx = getApplication<ACApplication>().applicationContext
        val pm = ctx.packageManager
        val packName = ctx.packageName
        var packInfo: PackageInfo? = null;
        try {
            packInfo = pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        if (packInfo != null) {
            val signatures = packInfo.signatures
            if (signatures.isNotEmpty()) {
                // Only the first signature is hashed.
                val certStream = signatures[0].toByteArray().inputStream()
                var certFactory: CertificateFactory? = null
                try {
                    certFactory = CertificateFactory.getInstance("X509")
                } catch (e: CertificateException) {
                    e.printStackTrace()
                }
                if (certFactory != null) {
                    var x509cert: X509Certificate? = null
                    try {
                        x509cert = certFactory.generateCertificate(certStream) as X509Certificate
                    } catch (e: CertificateException) {
                        e.printStackTrace()
                    }
                    if (x509cert != null) {
                        try {
                            val publickey = MessageDigest.getInstance("SHA1")
                            // Hashes the whole DER-encoded certificate, not just its public key,
                            // and hex-formats the digest.
                            return ACAuthClient.byte2HexFormatted(publickey.digest(x509cert.encoded))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        // Reached when any step above fails, so an empty hash is then sent to the server.
        return ""
    }

    companion object {
        const val TAG = "CCAuthViewModel"
        const val INSTALL_DIR = "install"
        const val SOURCE_ID_FILE = "sid.json"
        const val SOURCE_ID_PROPERTY = "sourceId"
        /**
         * Blank, so buildPath and buildDirPath leave out the language segment.
         */
        const val NO_LANG = ""
    }
}
