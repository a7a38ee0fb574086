/*
 * Loads the city list from the directory API once and keeps the user's chosen city. The list
 * LiveData is created lazily, so the first getList call starts a background request. That request
 * authorizes, sends GET contact/city-list with ac_group and the bearer token, and posts the parsed
 * cities, or an empty list on any non-200 answer. selected starts as an empty CFCity and goes back
 * to one on clear.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFCity

class CFCityViewModel(application: Application) : CFAuthViewModel(application) {

    companion object {
        const val TAG = "CFCityViewModel"
    }

    val queryUrl = "contact/city-list"

    val selected: MutableLiveData<CFCity> = MutableLiveData()

    // The first read starts the request; a failed request gives an empty list.
    private val cities: MutableLiveData<List<CFCity>> by lazy {
        MutableLiveData<List<CFCity>>().also { load() }
    }

    init {
        // Starts selected as the empty city, whose name "" means none chosen.
        clear()
    }

    fun clear() {
        selected.value = CFCity()
    }

    fun getList(): MutableLiveData<List<CFCity>> = cities

    private fun load() {
        object : AsyncTask<Void, Void, List<CFCity>>() {
            override fun doInBackground(vararg params: Void?): List<CFCity> {
                authorize()
                val headers = mapOf("Accept" to "application/json", "authorization" to "Bearer ${autz?.access_token}")
                val resp = ACHttp(apiBaseUrl).sendGet("$queryUrl?ac_group=$acgroup", headers)
                // Any code but 200, such as 401 or 500, is logged and gives an empty list.
                if (resp.code != 200) {
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    return listOf()
                }
                val data = resp.asJSONObject().getJSONArray("data")
                // Each element of "data" becomes one CFCity, in the same order.
                return (0 until data.length()).map { CFCity(data.getJSONObject(it)) }
            }

            override fun onPostExecute(result: List<CFCity>) {
                // onPostExecute runs on the main thread, so setting value directly is allowed.
                cities.value = result
            }
        }.execute()
    }
}
