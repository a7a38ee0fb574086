/*
 * Holds the specialty list fetched from the contact/specialty-list endpoint, plus a selection. The
 * first read of list creates its LiveData and starts load. load authorizes, sends a bearer-token
 * GET on an AsyncTask, and posts the parsed items back on the main thread. clear resets the
 * selection and is also run by init.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFSpecialty

class CFSpecialtyViewModel(application: Application) : CFAuthViewModel(application) {

    val queryUrl = "contact/specialty-list"
    /**
     * A value of -1 means nothing is selected and is paired with an empty CFSpecialty in selected.
     */
    val selectedIdx = MutableLiveData<Int>()
    val selected = MutableLiveData<CFSpecialty>()

    val list: MutableLiveData<List<CFSpecialty>> by lazy {
        MutableLiveData<List<CFSpecialty>>().apply {
            // onPostExecute reads list later on the main thread, after this initializer has
            // returned, so it gets this same instance.
            load()
        }
    }

    init {
        clear()
    }

    fun clear() {
        selectedIdx.value = -1
        selected.value = CFSpecialty()
    }

//---------------------------------------------------------------------
// Private Methods
//---------------------------------------------------------------------

    private fun load() {
        object : AsyncTask<Void?, Void?, List<CFSpecialty>>() {
            override fun doInBackground(vararg params: Void?): List<CFSpecialty> {
                // authorize runs on the background thread before the headers are built, so the
                // Bearer header uses the token it leaves in autz.
                authorize()
                val http = ACHttp(apiBaseUrl)
                val hdrs = mapOf(
                    "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}"
                )
                val url = "${queryUrl}?ac_group=${acgroup}"
                val resp = http.sendGet(url, hdrs)
                // Only a 200 response is parsed. Any other code is logged and yields an empty
                // list, so observers see [] on failure.
                return if (resp.code == 200) {
                    val objs = mutableListOf<CFSpecialty>()
                    // The body must be a JSON object with a "data" array, and each element becomes
                    // one CFSpecialty in order.
                    val ja = resp.asJSONObject().getJSONArray("data")
                    (0 until ja.length()).forEach { i->
                        objs.add(CFSpecialty(ja.getJSONObject(i)))
                    }
                    objs.toList()
                } else {
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    listOf()
                }
            }
            override fun onPostExecute(result: List<CFSpecialty>) {
                this@CFSpecialtyViewModel.list.value = result
            }
        }.execute()
    }


//---------------------------------------------------------------------
// Companion
//---------------------------------------------------------------------

    companion object {
        const val TAG = "CFSpecialtyViewModel"
    }
}
