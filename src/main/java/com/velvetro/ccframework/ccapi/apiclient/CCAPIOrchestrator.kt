package com.velvetro.ccframework.ccapi.apiclient

import android.util.Log
import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.acframework.asset.putFileBytes
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Content update, asked for on every launch: authorizes with the app's API server (CCAPITaskAuth),
 * reads the app's content versions (GET <api>app), and when the server has a newer version of the
 * working language, or has the version picked in the settings (pref CCAPIVer), downloads that
 * content (GET <api>content/<lang>/<version id>, a zip of its language folder files) into private
 * storage, where the content provider reads it before the bundled files, and offers the restart.
 * With no network, or nothing newer, nothing changes.
 */
class CCAPIOrchestrator(private val auth: ACAuthClient, private val host: CCHostActivity, private val app: CCAPIDataApp)
    : CCAPITaskAuth.ICCAPITaskAuthComplete {

    fun requestUpdate() {
        CCAPITaskAuth().setRegisterAsyncTaskFinished(this).execute(auth)
    }

    override fun finished(rval: Long?, atz_token: ACAuthorizationToken?, err: String?) {
        val token = atz_token?.access_token
        if (token == null) {
            Log.e(TAG, "finished():: not authorized ($rval): $err")
            return
        }
        Thread {
            try {
                if (update(token)) host.runOnUiThread { host.showRestartDialog() }
            } catch (e: Exception) {
                Log.e(TAG, "update():: " + e.message)
            }
        }.start()
    }

    private fun update(token: String): Boolean {
        val provider = host.apiContentProvider ?: return false
        val lang = provider.api_lang_code
        val remoteApp = CCAPIDataApp(JSONObject(String(get("app", token))))
        val language = remoteApp.findLanguage(lang) ?: app.findLanguage(lang) ?: return false
        val local = provider.getApiVer()
        // The version picker stores the chosen status; "EMPTY" means none was chosen yet.
        val flag = host.getVerFlag()
        val status = if (flag == null || flag == "EMPTY") local.status else flag
        val verId = language.findVerIdByStatus(status)
        if (verId <= 0 || (status == local.status && verId <= local.id)) return false

        val bundle = get("content/$lang/$verId", token)
        // Private storage holds only the version got last: files of an earlier one go first.
        File(host.filesDir, buildBasePath("cc", lang)).deleteRecursively()
        provider.putApiFileBytes("cc", ZIP_NAME, bundle)
        provider.unzipApiFile("cc", ZIP_NAME, "cc")
        putFileBytes(host, "cc", "app.json", remoteApp.toJSON().toString().toByteArray())
        Log.i(TAG, "update():: content $lang $status $verId downloaded")
        return true
    }

    private fun get(path: String, token: String): ByteArray {
        val connection = URL(auth.apiURL + path).openConnection() as HttpsURLConnection
        try {
            connection.setRequestProperty("Authorization", "Bearer $token")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "CCAPIOrchestrator"
        private const val ZIP_NAME = "content.zip"
    }
}
