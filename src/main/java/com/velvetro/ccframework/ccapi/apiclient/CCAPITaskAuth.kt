/*
 * Runs an authorization request off the main thread and hands the outcome to a registered
 * callback. doInBackground takes an ACAuthClient as its first argument, calls burnAuthorization
 * and then authorize with apiURL plus "authorize", and stores the token and error text in fields.
 * onPostExecute passes the code, token and error to the listener set by
 * setRegisterAsyncTaskFinished. That listener must be set before the task finishes, or the result
 * is dropped.
 */
package com.velvetro.ccframework.ccapi.apiclient

import android.os.AsyncTask
import android.util.Log

import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken

class CCAPITaskAuth : AsyncTask<Any?, Void, Long>() {
    private var asyncTaskComplete: ICCAPITaskAuthComplete? = null
    private var atz_token: ACAuthorizationToken? = null
    /**
     * Starts as "none", so a successful run reports "none" rather than null.
     */
    private var err: String? = "none"
    private var auth: ACAuthClient? = null

    override fun doInBackground(vararg params: Any?): Long? {
        Log.e(TAG, "doInBackground")
        if (params.isNotEmpty()) {
            if (params[0] is ACAuthClient) {
                auth = params[0] as ACAuthClient
            }
        }

        if (this.auth == null) {
            Log.e(TAG, "The First Param should be a valid ACAuthClient object")
            err = "The First Param should be a valid ACAuthClient object"
            // Returned when there is no argument or the first one is not an ACAuthClient.
            return 6000L
        }

        this.auth?.burnAuthorization()
        atz_token = this.auth?.authorize(this.auth?.apiURL+"authorize")
        if (atz_token == null) {
            err = this.auth?.lastErr
            // 5000 means authorize gave no token, and err holds the client's lastErr; 5001 means a
            // token was stored.
            return 5000L
        }

        return 5001L
    }

    public override fun onPostExecute(rval: Long?) {
        if (this.asyncTaskComplete != null) {
            Log.d(TAG, "onPostExecute():: ")
            this.asyncTaskComplete?.finished(rval, this.atz_token, this.err)
        }
    }

    fun setRegisterAsyncTaskFinished(finishObject: ICCAPITaskAuthComplete): CCAPITaskAuth {
        asyncTaskComplete = finishObject
        return this
    }

    interface ICCAPITaskAuthComplete {
        fun finished(rval: Long?, atz_token: ACAuthorizationToken?, err: String?)
    }

    companion object {
        private var TAG = "CCAPITaskAuth"
    }
}
