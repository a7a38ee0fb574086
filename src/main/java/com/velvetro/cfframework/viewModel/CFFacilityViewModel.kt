/*
 * Searches facilities through the API page by page and loads one facility and its image,
 * publishing every result through LiveData. The filter fields are read on the background thread to
 * build the query, and onPostExecute writes results and paging state back on the main thread.
 * Reading list for the first time starts the first query. After that, requery reloads page 0 and
 * getNextPage appends the next page. getIndividual fills selected, then starts the image download
 * that fills image.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.model.CFPagedList

import java.io.IOException
import java.net.URLEncoder
import kotlin.math.ceil

class CFFacilityViewModel(application: Application): CFAuthViewModel(application){

    companion object {
        const val TAG = "CFFacilityViewModel"
    }

    val queryUrl = "facilities"
    val singleQueryUrl = "facility"

    val lat:MutableLiveData<String> = MutableLiveData()
    val lon:MutableLiveData<String> = MutableLiveData()
    val zip:MutableLiveData<String> = MutableLiveData()
    val city:MutableLiveData<String> = MutableLiveData()
    val type:MutableLiveData<String> = MutableLiveData()

    /**
     * Total page count from the last response, 0 until one arrives; getNextPage compares page
     * against it.
     */
    var pages:Int = 0
    private var selectedId:Long = 0

    val page:MutableLiveData<Int> = MutableLiveData()
    val count:MutableLiveData<Int> = MutableLiveData()

    val downloadCount:MutableLiveData<Int> = MutableLiveData()

    var searching:MutableLiveData<Boolean> = MutableLiveData()

    init{
        lat.value = ""
        lon.value = ""
        zip.value = ""
        city.value = ""
        type.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    /**
     * Resets the filters and paging state, except type, which keeps its value.
     */
    fun clear(){
        lat.value = ""
        lon.value = ""
        zip.value = ""
        city.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    /**
     * Kept as a Lazy object so requery can ask isInitialized. loadList starts its task before live
     * is returned, and onPostExecute reads list only later, on the main thread.
     */
    private val listLoad = lazy {
        val live = MutableLiveData<List<CFFacility>>()

        loadList()

        live
    }
    val list:MutableLiveData<List<CFFacility>> by listLoad

    //If pass in distance, then you need to pass in everything
    fun getIndividual(id:Long, distance:String? = null){
        loadIndividual(id, distance)
    }

    fun requery(){
        // Before its first read, reading list starts the query, so it is not sent twice.
        if (listLoad.isInitialized()) loadList()
    }

    fun getNextPage(){
        // Before any result arrives, pages is 0, so nothing is requested. A null page counts as 1.
        // Nothing is requested while a page is still loading.
        if((page.value ?: 1) < pages && searching.value != true) {
            // A null page requests page 0, which replaces the list instead of appending.
            loadList(page.value?.plus(1) ?: 0)
        }
    }

    /**
     * A loadPage of 0 sends no page parameter and replaces the list; any other value appends to
     * it.
     */
    private fun loadList(loadPage:Int = 0){
        // Set on the main thread before the task starts, so getNextPage refuses a second request
        // until onPostExecute clears it.
        searching.value = true

        object : AsyncTask<Void, Void, CFPagedList<CFFacility>>(){
            override fun doInBackground(vararg params: Void?): CFPagedList<CFFacility> {

                authorize()

                val client = ACHttp(apiBaseUrl)
                val headers = mapOf<String, String>(
                    "Accept" to "application/json"
                    , "authorization" to "Bearer ${autz?.access_token}"
                )

                val url = StringBuilder()
                // The page size of 25 here must match the 25 used for currCount below.
                url.append(queryUrl).append("?ac_group=").append(acgroup).append("&limit=25")
                if(loadPage!=0){
                    url.append("&page=").append(loadPage)
                }

                // lat and lon are sent only as a pair and appended unencoded, while zip, city and
                // type are URL-encoded.
                if(!lat.value.isNullOrBlank() && !lon.value.isNullOrBlank()){
                    url.append("&lat=").append(lat.value).append("&lon=").append(lon.value)
                }

                if(!zip.value.isNullOrBlank()){
                    url.append("&zip=").append(URLEncoder.encode(zip.value, "UTF-8"))
                }

                if(!city.value.isNullOrBlank()){
                    url.append("&city=").append(URLEncoder.encode(city.value, "UTF-8"))
                }

                if(!type.value.isNullOrBlank()){
                    url.append("&type=").append(URLEncoder.encode(type.value, "UTF-8"))
                }

                val resp = client.sendGet(url.toString(), headers)

                // On a non-200 response this empty list is returned, with whatever count, page and
                // limit CFPagedList starts with.
                val list = CFPagedList<CFFacility>()

                if(resp.code == 200){

                    val json = resp.asJSONObject()

                    val data = json.getJSONArray("data")

                    for(i in 0 until data.length()){
                        list.list.add(CFFacility(data.getJSONObject(i)))
                    }

                    list.count = json.getInt("count")
                    list.page = json.getInt("page")
                    list.limit = json.getInt("limit")

                }else{
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                }

                return list
            }

            override fun onPostExecute(result: CFPagedList<CFFacility>) {
                // The page asked for, not the page returned, decides between replacing and
                // appending.
                if(loadPage == 0) {
                    list.value = result.list
                }else{
                    // Append the new page to the current list and re-post it
                    (list.value as MutableList<CFFacility>?)?.addAll(result.list)
                    list.value = list.value
                }

                count.value = result.count
                page.value = result.page

                // Counts items fetched up to this page as page times 25, e.g. page 3 gives 75.
                // downloadCount only grows until clear resets it.
                val currCount = (page.value?:0)*25

                if(currCount > (downloadCount.value?:0)){
                    downloadCount.value = currCount
                }

                // For example, a count of 60 with a limit of 25 gives ceil(2.4) = 3 pages.
                pages = ceil(result.count.toDouble()/result.limit.toDouble()).toInt()
                searching.value = false
            }

        }.execute()
    }

    private fun loadIndividual(id:Long = 0, distance:String? = null){

        // Also covers the selected initializer, which calls this with the default id 0, so first
        // reading selected starts no request.
        if (id == 0L) {
            Log.w(TAG, "Attempt to load facility 0")
            selectedId = 0L
            return
        }

        object : AsyncTask<Void, Void, CFFacility>(){
            override fun doInBackground(vararg params: Void?): CFFacility {

                authorize()

                val client = ACHttp(apiBaseUrl)
                val headers = mapOf<String, String>(
                    "Accept" to "application/json"
                    , "authorization" to "Bearer ${autz?.access_token}"
                )

                val resp = client.sendGet("$singleQueryUrl/$id", headers)

                val facility:CFFacility

                if(resp.code == 200){

                    val json = resp.asJSONObject()

                    val data = json.getJSONObject("data")

                    facility = CFFacility(data)

                }else{
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    // On failure an empty CFFacility is still posted to selected.
                    facility = CFFacility()
                }

                return facility
            }

            override fun onPostExecute(result: CFFacility) {

                // Replaces any distance on the result with the caller's value, which is null when
                // none was given.
                result.distance = distance

                selected.value = result
                // A blank image_url only logs a warning, so image keeps its previous bitmap.
                loadImage(result.image_url)

                selectedId = result.id
            }

        }.execute()

    }

    val selected:MutableLiveData<CFFacility> by lazy {
        val live = MutableLiveData<CFFacility>()

        loadIndividual()

        live
    }

    /**
     * First read starts a download for the currently selected facility's image, if it has one.
     */
    val image:MutableLiveData<Bitmap> by lazy{
        MutableLiveData<Bitmap>().apply{
            loadImage(image_url=selected.value?.image_url)
        }

    }

    private fun loadImage(image_url:String?){

        if(image_url.isNullOrBlank()){
            Log.w(TAG, "Attempt to load empty image url")
            return
        }

        object : AsyncTask<Void, Void, Bitmap?>(){
            override fun doInBackground(vararg params: Void?): Bitmap? {

                // An unreachable host or bytes that are not an image give no bitmap.
                return try {
                    val url = java.net.URL(image_url)

                    val connection = url.openConnection()

                    connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                }catch(e: IOException){
                    Log.e(TAG, "FAIL: $image_url : $e")
                    null
                }
            }

            override fun onPostExecute(result: Bitmap?) {
                // A failed or undecodable download posts null, clearing the previous bitmap.
                image.value = result
            }

        }.execute()
    }
}
