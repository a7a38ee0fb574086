/*
 * Holds contact search filters, paged search results and one selected contact, and fetches them
 * from the API with background tasks. loadList builds a query URL from the filter LiveData values,
 * authorizes through the inherited authorize(), sends a GET with a bearer header, and publishes
 * results on the main thread in onPostExecute. The list, the selected contact and its image are
 * lazy LiveData, so the first read of each can start a load. Each response updates the paging
 * state, and the searching flag keeps getNextPage from starting while a load is under way. Loading
 * one contact then starts loading its image.
 */
package com.velvetro.cfframework.viewModel

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.util.ACHttp
import com.velvetro.acframework.util.HttpResp
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFPagedList
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

class CFContactViewModel(application: Application) : CFAuthViewModel(application) {
    companion object {
        const val TAG: String = "CFContactViewModel"
        /**
         * Sent as the limit on every list query, and used to work out downloadCount from the
         * returned page number.
         */
        const val PAGE_SIZE: Int = 25
    }

    val queryUrl: String = "contacts"
    val singleQueryUrl: String = "contact"

    val lat: MutableLiveData<String> = MutableLiveData<String>()
    val lon: MutableLiveData<String> = MutableLiveData<String>()

    val zip: MutableLiveData<String> = MutableLiveData<String>()

    val specialty: MutableLiveData<String> = MutableLiveData<String>()
    val insurance: MutableLiveData<Long> = MutableLiveData<Long>()
    val city: MutableLiveData<String> = MutableLiveData<String>()

    val name: MutableLiveData<String> = MutableLiveData<String>()

    val page: MutableLiveData<Int> = MutableLiveData<Int>()
    val count: MutableLiveData<Int> = MutableLiveData<Int>()
    /**
     * Total page count, computed as ceil(count / limit) from the last response. getNextPage
     * compares the current page against it.
     */
    var pages: Int = 0

    /**
     * Grows to page times PAGE_SIZE for each page loaded, and is never lowered except by clear or
     * requery.
     */
    val downloadCount: MutableLiveData<Int> = MutableLiveData<Int>()

    /**
     * This Lazy is kept in a field so requery can ask isInitialized() without triggering the load.
     */
    private val listLoad = lazy {
        MutableLiveData<MutableList<CFContact>>().also {
            loadList()
        }
    }
    val list: MutableLiveData<MutableList<CFContact>> by listLoad

    private var selectedId: Long = 0
    /**
     * The first read calls loadIndividual() with the default id 0, which only logs a warning and
     * fetches nothing. A real fetch needs getIndividual(id).
     */
    val selected: MutableLiveData<CFContact> by lazy {
        MutableLiveData<CFContact>().also {
            loadIndividual()
        }
    }

    /**
     * The first read also reads selected, which creates it if needed. It loads the image of
     * whatever contact is selected at that moment, and nothing is loaded if that is null.
     */
    val image: MutableLiveData<Bitmap> by lazy {
        MutableLiveData<Bitmap>().also {
            loadImage(selected.value?.image_url)
        }
    }

    /**
     * True while a list load is pending. clear sets it to true, so getNextPage stays blocked until
     * the first load finishes.
     */
    var searching: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    init {
        clear()
    }

    /**
     * Resets every filter and counter to its empty value. It does not touch list, selected or
     * pages, and it does not start a query.
     */
    fun clear() {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        specialty.value = ""
        insurance.value = 0
        city.value = ""
        name.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0

        searching.value = true
    }

    /**
     * Replaces the selection with a default CFContact. The image LiveData keeps its last bitmap.
     */
    fun clearSelected() {
        selected.value = CFContact()
        selectedId = 0
    }

    fun getIndividual(id: Long) {
        loadIndividual(id)
    }

    fun requery() {
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        // Before its first read, reading list starts the query, so it is not sent twice.
        if (listLoad.isInitialized()) loadList()
    }

    fun getNextPage() {
        // A null page counts as 1. The next page is requested only while the current page is below
        // the computed page total, and not while a page is still loading.
        if ((page.value ?: 1) < pages && searching.value != true) {
            // For example, if page is 2 and pages is 4, this requests page 3.
            loadList((page.value?.plus(1) ?: 0))
        }
    }

    /**
     * loadPage 0 leaves out the page parameter, so the server picks its default page.
     */
    private fun loadList(loadPage: Int = 0) {
        searching.value = true
        @SuppressLint("StaticFieldLeak")
        val getListTask = object: AsyncTask<Void, Void, CFPagedList<CFContact>>() {
            override fun doInBackground(vararg params: Void?): CFPagedList<CFContact> {
                authorize()
                val http: ACHttp = ACHttp(apiBaseUrl)
                val map = mapOf( "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}")

                var getUrl = StringBuilder()
                getUrl.append("$queryUrl?ac_group=${acgroup}&limit=${PAGE_SIZE}")
                // Page 0 is the initial query, and no page parameter is sent for it.
                if (loadPage != 0) {
                    Log.e(TAG, "loading page $loadPage")
                    getUrl.append("&page=${loadPage}")
                }
                // Coordinates are added only when both are non-blank, and they are appended
                // without URL encoding.
                if (lat.value?.isNotBlank() == true && lon.value?.isNotBlank() == true) {
                   getUrl.append("&lat=${lat.value}&lon=${lon.value}")
                }
                if (zip.value?.isNotBlank() == true) {
                    getUrl.append("&zip=${URLEncoder.encode(zip.value, "UTF-8")}")
                }
                if (name.value?.isNotBlank() == true) {
                    getUrl.append("&search=${URLEncoder.encode(name.value, "UTF-8")}")
                }
                if (specialty.value?.isNotBlank() == true) {
                    getUrl.append("&allSpecialty=${URLEncoder.encode(specialty.value, "UTF-8")}")
                }
                if (city.value?.isNotBlank() == true) {
                    getUrl.append("&city=${URLEncoder.encode(city.value, "UTF-8")}")
                }
                // An insurance value of 0 means no insurance filter.
                if ((insurance.value ?: 0L) != 0L) {
                    getUrl.append("&insurance=${insurance.value}")
                }

                val resp: HttpResp = http.sendGet(getUrl.toString(), map)
                // Only a 200 response is parsed. Any other code is logged and yields an empty
                // paged list, which then replaces the shown list when loadPage is below 2.
                if (resp.code == 200) {
                    val result: CFPagedList<CFContact> = CFPagedList<CFContact>()
                    val json: JSONObject = resp.asJSONObject()
                    val data: JSONArray = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        result.list.add(CFContact(data.getJSONObject(i)))
                    }
                    result.count = json.getInt("count")
                    result.page = json.getInt("page")
                    result.limit = json.getInt("limit")
                    return result
                } else {
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    return CFPagedList<CFContact>()
                }
            }

            override fun onPostExecute(result: CFPagedList<CFContact>) {
                searching.value = false
                Log.e(TAG, "loadPage: ${loadPage} result.count: ${result.count} result.limit: ${result.limit} result.page: ${result.page}")
                // The first page replaces the list, later pages are appended
                if (loadPage < 2) {
                    // Only pages 0 and 1 reach this branch.
                    list.value = result.list
                } else {
                    list.value?.addAll(result.list)
                    // addAll changes the list in place. Assigning it back to itself makes
                    // observers get notified.
                    list.value = list.value
                }
                count.value = result.count
                page.value = result.page
                // For example, if the response reports page 3, nc is 3 × 25 = 75. downloadCount
                // rises to 75 unless it is already higher.
                val nc = (page.value ?: 0) * PAGE_SIZE
                if (nc > (downloadCount.value ?: 0)) {
                    downloadCount.value = nc
                }
                // For example, a count of 60 with a limit of 25 gives ceil(2.4) = 3 pages.
                pages = ceil(result.count.toDouble()/result.limit.toDouble()).toInt()
                Log.e(TAG, "pages: ${pages}, nc: $nc downloadCount.value: ${downloadCount.value}")
            }
        }

        getListTask.execute()
    }
    /**
     * With the default id of 0 it fetches nothing and resets selectedId. Otherwise it GETs
     * contact/{id}.
     */
    private fun loadIndividual(id: Long = 0) {
        if (id == 0L) {
            Log.w(TAG, "Attempt to load contact 0")
            selectedId = 0
            return
        }
        @SuppressLint("StaticFieldLeak")
        val getTask = object: AsyncTask<Void, Void, CFContact>() {
            override fun doInBackground(vararg params: Void?): CFContact {
                authorize()
                val http: ACHttp = ACHttp(apiBaseUrl)
                val map = mapOf( "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}")
                var result: CFContact
                val getUrl = "${singleQueryUrl}/${id}"
                val resp: HttpResp = http.sendGet(getUrl, map)
                if (resp.code == 200) {
                    val json: JSONObject = resp.asJSONObject()
                    result = CFContact(json.getJSONObject("data"))
                } else {
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    // A failed request yields a default CFContact. That default is still published
                    // as the selection.
                    result = CFContact()
                }

                return result
            }

            override fun onPostExecute(result: CFContact) {
                selected.value = result
                // The image load starts only after the contact arrives, because the image URL
                // comes from the response.
                loadImage(result.image_url)
                // selectedId is taken from the returned contact, not from the requested id.
                selectedId = result.id
            }
        }
        getTask.execute()
    }
    private fun loadImage(imageUrl: String?) {
        // A null or blank URL leaves the current image value unchanged.
        if (imageUrl == null || imageUrl.isBlank() == true) {
            Log.w(TAG, "Attempt to load empty image url")
        } else {
            @SuppressLint("StaticFieldLeak")
            val getTask = object : AsyncTask<Void, Void, Bitmap?>() {
                override fun doInBackground(vararg params: Void?): Bitmap? {
                    // An unreachable host or bytes that are not an image give no bitmap.
                    return try {
                        URL(imageUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                    } catch (e: IOException) {
                        Log.e(TAG, "FAIL: $imageUrl : $e")
                        null
                    }
                }

                override fun onPostExecute(result: Bitmap?) {
                    // A null result is published when the download or the decoding fails, which
                    // clears any earlier bitmap.
                    image.value = result
                }
            }
            getTask.execute()
        }
    }
}
