/*
 * Renders an assigned CCAPIMustacheTemplate into the inherited webView and turns tapped "acaction"
 * links into executed CCActions. executeView reads the master template from assets and compiles it
 * with a loader that serves the "ccstyle" and "body" partials from the assigned template. It then
 * loads the resulting HTML into the webView. handleHref sends acaction URLs to stringToCCAction,
 * which turns the URI authority and query into a JSON object and adds a "select_from_webview"
 * Firebase event when an "item" parameter is present. setCcapiMustacheTemplate has to be called
 * first, since the title, the partials and the event title are all read from that template.
 */
package com.velvetro.ccframework.fragment.mustache

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.stringToJSONObj
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.google.gson.Gson
import com.samskivert.mustache.Mustache

import java.io.Reader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A mustache webview fragment that renders the master template from
 * config/mustache/master.mustache, filling the "ccstyle" and "body"
 * partials from the assigned CCAPIMustacheTemplate.
 *
 * Links starting with "acaction" are turned into a CCAction and executed.
 */
open class CCMustacheFragment: ACMustacheFragment() {
    /**
     * Shared by onCreateView (title), executeView (partials) and stringToCCAction (event title),
     * and null until setCcapiMustacheTemplate is called.
     */
    private var ccapiMustacheTemplate: CCAPIMustacheTemplate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The title is set after super has built the view; any failure here is only logged, so the
        // view is still returned.
        try {
            (acHost)?.title = ccapiMustacheTemplate?.title
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return view
    }

    override fun executeView() {
        val context = acHost as Context
        // A missing master file gives an empty template, which compiles and renders to empty HTML.
        val template = getFileString(context, "config/mustache", "master.mustache") ?: ""

        // Only the partial names "ccstyle" and "body" are served; any other name is logged and
        // gets null.
        val compiler = Mustache.compiler().withLoader(object: Mustache.TemplateLoader {
            override fun getTemplate(name: String?): Reader? {
                when (name) {
                    "ccstyle" -> {
                        return StringReader(ccapiMustacheTemplate?.style)
                    }
                    "body" -> {
                        Log.i(TAG, "returning body:" + ccapiMustacheTemplate?.body)
                        return StringReader(ccapiMustacheTemplate?.body)
                    }
                }
                Log.e(TAG, "executeView().getTemplate():: returning NULL")
                return null
            }
        })

        // Compile and render errors, including ones raised while loading partials, are logged and
        // shown as a toast with the exception message instead of propagating.
        try {
            val compiled = compiler.compile(template)
            val code = compiled.execute(getMustacheObject())
            // With the asset folder as base URL, relative links in the rendered HTML resolve
            // against files under assets.
            webView?.loadDataWithBaseURL("file:///android_asset/", code, "text/html", "utf-8", null)

        } catch (e: Exception) {
            e.printStackTrace()
            toast("" + e.message)
        }
    }


    private fun parseAction(actionString: String): Map<String, String>? {
        val uri = Uri.parse(actionString)
        var type = uri.getAuthority()

        return try {
            val data: MutableMap<String, String> = splitQuery(uri)
            data["type"] = type ?: ""
            data
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The action JSON is the flat string map from parseAction. When the map has an "item", a
     * firebaseEvent is attached whose bundle holds two name/value pairs: the template title and
     * that item.
     */
    fun stringToCCAction(input: String): JSONObject? {
        val attributeMap = parseAction(input)
        val attributeItem = attributeMap?.get("item")

        var firebaseEvent: JSONObject? = null

        if (attributeItem != null) {
            val bundle = JSONArray()
            val title = JSONObject()
            val item = JSONObject()

            try {
                title.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "title")
                title.put(ACFirebaseEvent.PROP_PARAMETER_VALUE, ccapiMustacheTemplate?.title)
                item.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "item")
                item.put(ACFirebaseEvent.PROP_PARAMETER_VALUE, attributeItem)
                bundle.put(title)
                bundle.put(item)

                val firebaseEventData = JSONObject()
                firebaseEventData.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "select_from_webview")
                firebaseEventData.put(ACFirebaseEvent.PROP_BUNDLE, bundle)
                firebaseEvent = firebaseEventData
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val actionData = Gson().toJson(attributeMap)

        val action = stringToJSONObj(actionData)

        //add firebase event
        if (firebaseEvent != null && action != null) {
            // The event is attached only when both the event and the parsed action exist; a failed
            // put is only logged and the action is returned without it.
            try {
                action.put("firebaseEvent", firebaseEvent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return action
    }

    /**
     * Returns true only when an acaction URL was converted to JSON and executed. An acaction URL
     * with no host or no JSON returns false and never reaches super, and all other URLs go to the
     * parent handler.
     */
    override fun handleHref(url: String): Boolean {
        if (url.startsWith("acaction")) {
            val host = acHost as CCHostActivity?
            if (host != null) {
                val action = CCAction(host)
                val json = stringToCCAction(url)
                if (json != null) {
                    action.fromJSON(json)
                    action.getSubclassAction().execute()
                    return true
                }
            }
            return false
        }
        return super.handleHref(url)
    }



    companion object {
        const val VIEW_NAME = "CCWebview"
        private const val TAG = "CCMustacheFragment"

        /**
         * Keys keep query order because the map is a LinkedHashMap, and a repeated key keeps its
         * last value. With no query the map is empty. dropLastWhile removes only trailing empty
         * pieces: "a=1&&" gives just "a=1", while in "a=1&&b=2" the middle piece becomes key ""
         * with value "".
         */
        @Throws(UnsupportedEncodingException::class)
        private fun splitQuery(url: Uri): MutableMap<String, String> {
            val query_pairs = LinkedHashMap<String, String>()
            val query = url.query
            val pairs: List<String> = query?.split("&")?.dropLastWhile { it.isEmpty() } ?: listOf()
            for (pair in pairs) {

                // The split is at the first "=", so "a=b=c" gives key "a" and value "b=c", and a
                // bare "a" gives key "a" and an empty value. Each side is URL-decoded, turning "+"
                // into a space.
                val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
                val value = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
                Log.i(TAG, "key=$key :: value=$value")
                query_pairs[key] = value
            }
            return query_pairs
        }
    }
    /**
     * Call this before the view is created, so the title is set, and before executeView runs, so
     * the partials can be filled.
     */
    fun setCcapiMustacheTemplate(ccapiMustacheTemplate: CCAPIMustacheTemplate) {
        this.ccapiMustacheTemplate = ccapiMustacheTemplate
    }
}
