/*
 * Loads the insurance list for the current ac_group once and holds the user's chosen insurance and
 * its index. The request runs on first read of list, after authorize(). The parsed entries are
 * posted back on the main thread. clear resets the selection without touching the loaded list.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.os.AsyncTask
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFInsurance

class CFInsuranceViewModel(application: Application): CFAuthViewModel(application){

    companion object {
        const val TAG = "CFInsuranceViewModel"
    }

    val queryUrl = "contact/insurance-list"

    val selected:MutableLiveData<CFInsurance> = MutableLiveData()
    val selectedIdx:MutableLiveData<Int> = MutableLiveData()

    init{
        clear()
    }

    fun clear(){
        // After clear the index is -1 and selected holds an empty CFInsurance.
        selectedIdx.value = -1
        selected.value = CFInsurance()
    }

    /**
     * load() starts its task before the LiveData is returned. Its onPostExecute reads list only
     * later on the main thread, so the list is loaded once per view model.
     */
    val list:MutableLiveData<List<CFInsurance>> by lazy {
        load()

        MutableLiveData<List<CFInsurance>>()
    }

    private fun load(){

        object : AsyncTask<Void, Void, List<CFInsurance>>(){
            override fun doInBackground(vararg params: Void?): List<CFInsurance> {

                authorize()

                val client = ACHttp(apiBaseUrl)
                val headers = mapOf<String, String>(
                    "Accept" to "application/json"
                    , "authorization" to "Bearer ${autz?.access_token}"
                )

                val resp = client.sendGet("$queryUrl?ac_group=$acgroup", headers)

                val list:MutableList<CFInsurance>

                if(resp.code == 200){

                    list = mutableListOf()

                    val json = resp.asJSONObject()

                    val data = json.getJSONArray("data")

                    for(i in 0 until data.length()){
                        list.add(CFInsurance(data.getJSONObject(i)))
                    }
                }else{
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    // A failed request still posts a list, an empty one, so observers get a value
                    // either way.
                    list = mutableListOf<CFInsurance>()
                }

                // Returns a read-only copy, so observers cannot add to the posted list.
                return list.toList()
            }

            override fun onPostExecute(result: List<CFInsurance>) {
                list.value = result
            }

        }.execute()

    }

}
