package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velvetro.acframework.fragment.ACMustacheFragment

/**
 * Shows a given HTML page with a title; its tel:, mailto: and web links do what they say.
 */
class CCFragWebView : ACMustacheFragment() {

    private var data: String = ""
    private var pageTitle: String = ""
    private var base: String = "file://"

    /** Sets the page (HTML), its title and the base URL that relative links resolve against. */
    fun loadData(data: String, title: String, base: String) {
        this.data = data
        this.pageTitle = title
        this.base = base
        this.title = title
        webView?.let { executeView() }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, parent, savedInstanceState)
        title = pageTitle
        return v
    }

    override fun executeView() {
        webView?.loadDataWithBaseURL(base, data, "text/html", "utf-8", null)
    }
}
