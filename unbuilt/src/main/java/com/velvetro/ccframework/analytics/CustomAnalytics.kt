/*
 * Collects app analytics events in an in-memory queue and posts them in batches, as JSON, to an
 * analytics server. The constructor reads the org code, the per-locale pub key and the server
 * settings from bundled JSON assets. It then starts a background coroutine that authorizes once
 * and, every ten seconds, flushes the queue when more than ten events are waiting. logEvent turns
 * a Bundle into an Event and fills some fields from a gender/age cache. sendoffEvents drains the
 * queue under its lock and hands the Gson body to postEventsWithAuth, which retries after a
 * refresh and then after a full authorize.
 */
package com.velvetro.ccframework.analytics

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import e0.AssetJson
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * lang selects the supported locale whose ccapi_locale or scapi_locale equals it, and it is copied
 * into every event. host is the Context given to AssetJson for reading and rewriting the bundled
 * JSON files.
 */
class CustomAnalytics(private val lang: String, private val host: Context, private val fragmentManager: FragmentManager) {

    private val gson = Gson()

    /**
     * Sent as the Bearer token on batch posts. Both a successful authorize and a successful
     * refresh overwrite it; it stays empty until one of them succeeds.
     */
    private var authorizationToken: String = ""
    /**
     * Sent as refresh_token by refresh. Only a successful authorize sets it, so a refresh before
     * that sends an empty value.
     */
    private var authenticationToken: String = ""
    private var currentGender: String? = null // set at start_symptom_checker, and used by later events
    /**
     * Cached together with currentGender and copied into the ten symptom-checker events listed in
     * logEvent. It stays null until a start_symptom_checker event carries an integer age_in_days.
     */
    private var currentAgeInDays: Int? = null

    /**
     * Filled by logEvent and drained by sendoffEvents, which is called both by outside callers and
     * by the background loop started in init; both hold its lock while they change it.
     */
    val eventQueue = ArrayDeque<CustomAnalytics.Event>()

    // from app.json
    var org_code: String? = null

    // determined by lang passed in to constructor
    var pub_key: String? = null

    // from analytics_constants.json
    var app_id: String? = null
    var app_key: String? = null
    /**
     * When this is an empty string, authorize leaves host_code out of its request and adopts the
     * value the server returns.
     */
    var host_code: String? = null
    var auth_url: String? = null
    var refresh_url: String? = null
    var post_batch_url: String? = null

    /**
     * Gson serializes this under its property names, which is why they are snake_case. logEvent
     * never sets device_enc, action, tags or extra.
     */
    data class Event(
        var pub_key: String? = null,
        var app_id: String? = null,
        var device_enc: String? = null,
        var event_time: String? = null,
        var tz: String? = null,
        var name: String? = null,
        var title: String? = null,
        var item_id: String? = null,
        var age_group: String? = null,
        var from_mod: String? = null,
        var age_in_days: Int? = null,
        var gender: String? = null,
        var query: String? = null,
        var position: Int? = null,
        var action: String? = null,
        var care_guide: String? = null,
        var recommended_action: String? = null,
        var other_id: String? = null,
        var tags: String? = null,
        var extra: String? = null,
        var lang: String? = null,
    ) {
        /**
         * Example: with title "Fever" and item_id null, the result is "PubKey: k\nTZ: UTC\nName:
         * n\nTitle: Fever\n".
         */
        override fun toString(): String {
            var outString = ""

            if (this.title != null) {
                outString += "Title: ${title}\n"
            }
            // The header is prefixed to the already-built title line, so Title ends up after Name,
            // and Item ID is appended last.
            outString = "PubKey: ${this.pub_key}\nTZ: ${this.tz}\nName: ${this.name}\n${outString}"
            if (this.item_id != null) {
                outString += "Item ID: ${this.item_id}\n"
            }

            return outString
        }
    }

    /**
     * Wraps the batch so the posted body has the shape {"events":[...]}.
     */
    data class EventList(var events: MutableList<Event> = mutableListOf<Event>())

    // data-classes for decoding
    data class Authentication(val access_token: String)
    /**
     * host_code is only read by authorize, and only when no host_code was configured.
     */
    data class Authorization(val access_token: String, val host_code: String)
    data class AppLoginResponse(val authentication: Authentication, val authorization: Authorization)

    /**
     * Posts app credentials to auth_url and, on HTTP 200, stores both tokens. Any non-200 status
     * or exception returns a response with empty strings and leaves the stored tokens unchanged.
     * It runs once from init and again as the last retry step in postEventsWithAuth.
     */
    private fun authorize(): AppLoginResponse {
        val url = URL(auth_url)

        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        /**
         * The body is built by string interpolation, not by Gson. The optional part starts with a
         * comma so it extends the app_key entry; with host_code "" the object ends after app_key.
         */
        val jsonBody = """{
            "grant_type": "app",
            "app_id": "$app_id",
            "app_key": "$app_key"
            ${if (host_code != "") ",\"host_code\":\"${host_code}\"" else ""}
        }"""

        try {
            // Send the request
            val outputStream: OutputStream = connection.outputStream
            val writer = OutputStreamWriter(outputStream)
            writer.write(jsonBody)
            writer.flush()

            // Read auth response
            val responseCode: Int = connection.responseCode
            // Non-200 responses are read from errorStream so the body can still be drained before
            // the status is checked.
            val inputStream: InputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }

            // Close resources
            reader.close()

            // Parse the JSON response
            var appLoginResponse = AppLoginResponse(Authentication(""), Authorization("", ""))
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "successful authorization with analytics server")

                // Gson maps the nested JSON objects onto AppLoginResponse, Authentication and
                // Authorization by their field names.
                appLoginResponse = gson.fromJson(response.toString(), AppLoginResponse::class.java)

                authorizationToken = appLoginResponse.authorization.access_token

                authenticationToken = appLoginResponse.authentication.access_token

                // Only when no host_code was configured, the server's value is adopted. It is then
                // put into the analytics_constants.json object and written back under the same
                // asset name it was read from.
                if (host_code == "") {
                    host_code = appLoginResponse.authorization.host_code

                    var analyticsConstants = AssetJson.read(host, "cc", "analytics_constants.json")
                    if (analyticsConstants != null) {
                        analyticsConstants.put("host_code", host_code) // This value should exist, because we read it above
                    }
                    if (analyticsConstants != null) {
                        AssetJson.write(host, "cc", "analytics_constants.json", analyticsConstants) // rewrite the new value to file
                    }
                }

            } else {
                // Log the error
                Log.e(TAG, "authorize():: Could not authorize with auth-3, responseCode = $responseCode")
            }

            return appLoginResponse
        } catch(e: Exception) {
            Log.e(TAG, "fatal error caught in auth, likely due to bad internet connection")
            // Exceptions such as a failed connection end in the same empty response as a non-200
            // status, so callers never see a throw.
            return AppLoginResponse(Authentication(""), Authorization("", ""))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sends one pre-serialized batch to post_batch_url with the current Bearer token and returns
     * the HTTP status. An exception is mapped to 503 (HTTP_UNAVAILABLE), so postEventsWithAuth
     * treats it like any other non-200 result.
     */
    private fun postEvents(body: String, eventNames: List<String>): Int {
        val url = URL(post_batch_url)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${this.authorizationToken}")
        connection.doOutput = true

        try {
            val outputStream: OutputStream = connection.outputStream
            val writer = OutputStreamWriter(outputStream)
            writer.write(body)
            writer.flush()

            val responseCode: Int = connection.responseCode

            val inputStream: InputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // The response body is read to the end and discarded; only the status code decides the
            // outcome.
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?

            while (reader.readLine().also { line = it } != null) {
            }

            // Close resources
            reader.close()

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "post events successful")
            } else {
                Log.e(TAG, "post events unsuccessful")
            }

            return responseCode

        } catch (e: Exception) {
            Log.e(TAG, "fatal error caught in post events, likely due to bad internet connection")
            return HttpURLConnection.HTTP_UNAVAILABLE
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Up to three posts of the same body: first as is, then after refresh, then after a full
     * authorize. Each step runs only if the previous post did not return 200. After the third
     * failure only an error is logged, and the batch, already removed from the queue by
     * sendoffEvents, is not put back.
     */
    private fun postEventsWithAuth(body: String, eventNames: List<String>) {
        var postStatus = postEvents(body, eventNames)
        if (postStatus == HttpURLConnection.HTTP_OK) {
            return
        }

        Log.d(TAG, "trying to refresh")
        refresh()
        postStatus = postEvents(body, eventNames)
        if (postStatus == HttpURLConnection.HTTP_OK) {
            return
        }

        Log.d(TAG, "trying to reauth")
        authorize()
        postStatus = postEvents(body, eventNames)
        if (postStatus == HttpURLConnection.HTTP_OK) {
            return
        } else {
            Log.e(TAG, "Critical failure (likely due to unsuccessful auth), events not able to be logged, response code $postStatus")
        }
    }

    /**
     * Exchanges authenticationToken for a new authorization token at refresh_url, sending org_code
     * from app.json. On HTTP 200 only authorizationToken is replaced; a failure or exception
     * returns empty strings and leaves both tokens untouched.
     */
    private fun refresh(): AppLoginResponse {
        val url = URL(refresh_url)

        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        val jsonBody = """{
            "grant_type" : "authorization_code",
            "refresh_token" : "${authenticationToken}",
            "org_code" : "$org_code"
        }"""

        try {
            // Send the request
            val outputStream: OutputStream = connection.outputStream
            val writer = OutputStreamWriter(outputStream)
            writer.write(jsonBody)
            writer.flush()

            // Read auth response
            val responseCode: Int = connection.responseCode
            val inputStream: InputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }

            // Close resources
            reader.close()

            // Parse the JSON response
            var appLoginResponse = AppLoginResponse(Authentication(""), Authorization("", ""))
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "successful refresh with analytics server")
                appLoginResponse = gson.fromJson(response.toString(), AppLoginResponse::class.java)

                // authenticationToken is kept, so later refreshes keep sending the token obtained
                // by authorize.
                authorizationToken = appLoginResponse.authorization.access_token
            } else {
                // Log the error
                Log.e(TAG, "refresh():: Could not refresh with auth-3, responseCode = $responseCode")
            }

            return appLoginResponse
        } catch(e: Exception) {
            Log.e(TAG, "fatal error caught in refresh, likely due to bad internet connection")
            return AppLoginResponse(Authentication(""), Authorization("", ""))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds one Event from the bundle's string values and appends it to the queue under its lock.
     * It does no network work; sending happens later in sendoffEvents. Non-string values are not
     * looked at, since every lookup uses getString.
     */
    fun logEvent(name: String, bundle: Bundle) {
        Log.d(TAG, "got event! name = $name, bundle.toString() = $bundle")

        var newEvent = Event()

        newEvent.pub_key = this.pub_key
        newEvent.app_id = this.app_id

        newEvent.event_time = Instant.now().toString()
        newEvent.tz = TimeZone.getDefault().id
        newEvent.name = name

        // This handles the longtail of event types represented by all bundle fields being
        // null checked
        var titleTry = bundle.getString("title")
        // Each fallback is tried only while titleTry is still null. Example: a bundle with only
        // "symptom" and "contact" gives the title from "symptom".
        if (titleTry == null) { titleTry = bundle.getString("image_title") }
        if (titleTry == null) { titleTry = bundle.getString("symptom") }
        if (titleTry == null) { titleTry = bundle.getString("item_title") }
        if (titleTry == null) { titleTry = bundle.getString("to_title") }
        if (titleTry == null) { titleTry = bundle.getString("item_name") }
        if (titleTry == null) { titleTry = bundle.getString("contact") }
        newEvent.title = titleTry

        var itemIdTry = bundle.getString("id")
        if (itemIdTry == null) { itemIdTry = bundle.getString("image_id") }
        if (itemIdTry == null) { itemIdTry = bundle.getString("item") }
        if (itemIdTry == null) { itemIdTry = bundle.getString("body_area") }
        if (itemIdTry == null) { itemIdTry = bundle.getString("mode") }
        newEvent.item_id = itemIdTry

        val ageGroup: String? = bundle.getString("age_group")
        // Any other value, including a missing key, leaves age_group null.
        when(ageGroup) { // converting to a single character
            "Both" -> { newEvent.age_group = "B" }
            "Adult" -> { newEvent.age_group = "A" }
            "Child" -> { newEvent.age_group = "P" }
        }

        var fromModTry = bundle.getString("from_module")
        if (fromModTry == null) { fromModTry = bundle.getString("from") }
        if (fromModTry == null) { fromModTry = bundle.getString("from_title") }
        newEvent.from_mod = fromModTry

        try {
            // A non-numeric value such as "12x" throws NumberFormatException, which is caught, so
            // age_in_days stays null and the event is still queued.
            newEvent.age_in_days = bundle.getString("age_in_days")?.toInt()
        } catch (e: NumberFormatException) {
            Log.d(TAG, "invalid age in days: ${bundle.getString("age_in_days")}")
        }

        newEvent.gender = bundle.getString("gender")
        newEvent.query = bundle.getString("query")
        try {
            newEvent.position = bundle.getString("position")?.toInt()
        } catch (e: NumberFormatException) {
            Log.d(TAG, "invalid position: ${bundle.getString("position")}")
        }

        newEvent.care_guide = bundle.getString("care_guide")

        newEvent.recommended_action = bundle.getString("recommended_action")

        newEvent.other_id = bundle.getString("care_guide_id")

        newEvent.lang = lang

        // Caching gender + age in days in case they arent included in an event
        if (name == "start_symptom_checker") {
            // gender is copied even when absent, which resets the cache to null. age_in_days is
            // reset to null when absent but keeps its old value when present and not an integer.
            currentGender = bundle.getString("gender")
            try {
                currentAgeInDays = bundle.getString("age_in_days")?.toInt()
            } catch (e: NumberFormatException) { // leave age in days unchanged if not an integer
            }
        }
        // For these names the cached values replace whatever the bundle supplied, null included.
        // start_symptom_checker is not listed, so it keeps its own bundle values.
        when (name) { // these events always take the cached gender + age in days
            "select_body_area" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "select_care_guide" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "view_what_to_do" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "select_triage_option" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "view_care_guide_causes" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "select_related_care_guide" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "select_from_search" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "view_care_advice" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "select_symptom" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
            "view_related_care_guides" -> {
                newEvent.gender = currentGender
                newEvent.age_in_days = currentAgeInDays
            }
        }

        // The lock matches the one in sendoffEvents, so an event is never added while a batch is
        // being drained.
        synchronized(eventQueue) { eventQueue.addLast(newEvent) }
    }

    /**
     * Runs in the constructor, so each instance reads the assets and starts its own never-ending
     * sender coroutine. All configuration fields stay null when an asset read returns null.
     */
    init {
        var appJson = AssetJson.read(host, "cc", "app.json")
        var localesJson = AssetJson.read(host, "cc", "locales_shipped.json")
        var analyticsConstants = AssetJson.read(host, "cc", "analytics_constants.json")

        org_code = appJson?.getString("org_code")

        val supportedLocales = localesJson?.getJSONArray("supported_locales")
        // With no locales file the range is 0..0, and the null-safe calls yield null, so pub_key
        // stays null. When several locales match, the last one wins.
        for (localeIndex in 0..(supportedLocales?.length() ?: 1) - 1) {
            if (supportedLocales?.getJSONObject(localeIndex)?.getString("ccapi_locale") == lang || supportedLocales?.getJSONObject(localeIndex)?.getString("scapi_locale") == lang) {
                pub_key = supportedLocales?.getJSONObject(localeIndex)?.getString("pub_key")
            }
        }

        app_id = analyticsConstants?.getString("app_id")
        app_key = analyticsConstants?.getString("app_key")
        host_code = analyticsConstants?.getString("host_code")
        auth_url = analyticsConstants?.getString("auth_url")
        refresh_url = analyticsConstants?.getString("refresh_url")
        post_batch_url = analyticsConstants?.getString("post_batch_url")

        // authorize once, then send off queued events every 10 seconds when more than 10 are waiting
        CoroutineScope(Dispatchers.Default).launch {
            // Authorization runs before the first send so that the first post usually has a token.
            // A failed authorize is not retried here; postEventsWithAuth retries it.
            authorize()
            delay(10000)
            while (true) {
                // Example: with exactly 10 queued events nothing is sent, and with 11 all 11 are
                // sent. Smaller queues are flushed only when an outside caller invokes
                // sendoffEvents.
                if (eventQueue.size > 10) {

                    sendoffEvents()

                }
                delay(10000)
            }

        }
    }

    /**
     * Moves every queued event into one batch while holding the queue lock, then serializes and
     * posts it after releasing the lock. This way logEvent is not blocked by network calls.
     */
    fun sendoffEvents() {
        val sendoffBatch = EventList()
        val eventNames: MutableList<String> = mutableListOf()
        synchronized(eventQueue) {
            // An empty queue returns early, so no empty batch is ever posted.
            if (eventQueue.size == 0) { return }

            while (eventQueue.size > 0) {
                val event = eventQueue.removeFirst()
                sendoffBatch.events.add(event)
                eventNames.add(event.name ?: "no_name")
            }
        }

        // Gson leaves out null properties by default, so each event in the body carries only the
        // fields logEvent filled.
        val sendoffBatchString = gson.toJson(sendoffBatch)

        Log.d(TAG, "attempting sendoff of this batch of events: ${sendoffBatchString}")
        postEventsWithAuth(sendoffBatchString, eventNames)
    }

    /**
     * A plain alert dialog that shows a title and text. The "X" button has no listener, so
     * pressing it just dismisses the dialog.
     */
    class DebugAnalyticsFragment(private val title: String, private val text: String) : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("X", null)
            return builder.create()
        }
    }

    companion object {
        private const val TAG = "CustomAnalytics"
    }
}
