/*
 * Renders a Mustache template from the app's config/mustache files into a WebView and turns link
 * taps in that page into framework actions. onCreateView sets up the WebView and its client, then
 * executeView reads the template named by showViewAction, fills it with the object from
 * getMustacheObject and loads the resulting HTML. Taps go through MustacheWebViewClient to
 * handleHref, which picks an action by URL scheme. refresh reruns executeView, so the page is
 * rebuilt with the current data.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.data.ACCustomURI
import com.velvetro.acframework.data.action.ACAppLinkAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.samskivert.mustache.Mustache

open class ACMustacheFragment : ACBaseFragment() {
    companion object {
        const val SCREEN_VIEW_NAME = "ACMustache"
        val MUSTACHE_EXT = ".mustache"
        private val TAG = "ACMustacheFrag"
    }

    protected var webView: WebView? = null
    protected var templateName = ""

    /**
     * Looks up the data for the template through the host's viewFactory, keyed by templateName
     * without its extension, and returns null when there is no host. Subclasses can override this
     * to supply their own data.
     */
    protected open fun getMustacheObject(): Any? {
        val host = acHost // get Activity, which is ACHost
        return host?.viewFactory?.getACMustacheObject(templateName)
    }

    /**
     * Sends every link the page tries to open through handleHref; returning true stops the WebView
     * from loading that URL itself.
     */
    protected inner class MustacheWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleHref(url)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, parent, savedInstanceState)
        val v = inflater.inflate(R.layout.ac_frag_mustache, parent, false)
        webView = v.findViewById<View>(R.id.webview) as WebView
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.setJavaScriptCanOpenWindowsAutomatically( true )
        webView?.webViewClient = MustacheWebViewClient()

        title = (showViewAction?.title) ?: ""

        // Runs after webView is assigned because executeView loads the rendered page into it.
        executeView()

        return v

    }

    /**
     * templateName keeps the bare name for the data lookup, while tmplname keeps the file name. A
     * template of "home" gives tmplname "home.mustache" and templateName "home", and
     * "home.mustache" gives the same pair. Without showViewAction both stay blank and the
     * missing-template toast is shown.
     */
    protected open fun executeView() {
        var tmplname = ""
        templateName = ""
        if( showViewAction != null ) {
            tmplname = showViewAction?.template ?: ""
            templateName = tmplname
            if( !tmplname.endsWith(MUSTACHE_EXT) ) {
                tmplname += MUSTACHE_EXT
            } else {
                templateName = templateName.substring(0, templateName.length - MUSTACHE_EXT.length)
            }
        }
        if( templateName.isNotBlank() ) {
            val host = acHost
            if( host != null ) {
                val t = getFileString( host.getApplicationContext(), "config/mustache", tmplname)
                // A missing template file is only logged, and the method returns without loading
                // anything new.
                if( t == null ) {
                    Log.e(TAG, "executeView(): The template returned a null result: $tmplname")
                    return
                }
                val tmpl = Mustache.compiler().compile(t)
                if (tmpl != null) {
                    Log.i(TAG, "Mustache template $tmplname compiled")
                    try {
                        val script = tmpl.execute( getMustacheObject() )
                        // The asset base URL lets relative links and resources in the rendered
                        // HTML resolve against the app's assets.
                        webView?.loadDataWithBaseURL( "file:///android_asset/", script, "text/html", "utf-8", null)
                    } catch ( e: Exception ) {
                        toast("Mustache: unable to compile: ${e.message}")
                        Log.e(TAG, e.message)
                        e.printStackTrace()
                    }

                } else {
                    toast("Mustache: compile failed." )
                    Log.e(TAG, "tmpl was null" )
                }
            }
        } else {
            toast("Mustache: missing template." )
            Log.e(TAG, "templateName was blank" )
        }
    }

    protected open fun handleHref(url: String): Boolean {
        val uri = ACCustomURI(url)
        Log.e(TAG, uri.toString())
        val host = acHost ?: return false // Activity (is ACHost)

        if( (uri.protocol == "tel") or (uri.protocol == "telprompt") ) {
            val d = ACDialAction( host )
            d.phone = uri.action
            d.execute()
            return true
        } else if( uri.protocol?.startsWith("http") ?: false && (uri.action != null) ) {
            val d = ACOpenURLAction( host )
            d.url = uri.originalUri
            d.execute()
            return true
        } else if( (uri.protocol == "mailto") && (uri.action != null) ) {
            val d = ACSendEmailAction( host )
            d.addToRecipient( uri.action ?: "")
            d.subject = ""
            d.execute()
            return true
        } else if( uri.isVelveTroURI && (uri.action != null) && (uri.action == "applink") ) {
            val a = ACAppLinkAction(host)
            a.androidPackageName = uri.getParam("googleplayid")
            a.execute()
            return true
        } else if (url.startsWith("contentlink") ) {
            // skip the "contentlink://" prefix
            val action = url.substring( 14 )
            if( action.equals("mainMenu", true) ) {
                acHost?.popToRoot()
                return true
            }
        }
        return false

    }


    fun refresh() {
        executeView()
    }
}
