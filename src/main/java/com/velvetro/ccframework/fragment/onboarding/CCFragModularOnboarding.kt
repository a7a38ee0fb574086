/*
 * Shows onboarding pages in a ViewPager. In onCreateView the pager's adapter receives the loaded
 * data, the prefsKey and a next-page click listener. setData, setPrefsKey and setAnalyticsScreen
 * only store values, so the first two must be called before onCreateView and the last before
 * onStart. The listener moves forward one page and, past the last page, calls the host's back
 * handling instead.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCModularOnboardingAdapter
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * A modular onboarding screen that pages through onboarding content
 * loaded from config/onboarding/<locale>, passing a prefsKey on to its adapter.
 */
class CCFragModularOnboarding: CCBaseFragment() {

    private var pager: ViewPager? = null
    private var adapter: CCModularOnboardingAdapter? = null
    private var data: CCModularOnboarding? = null
    private var prefsKey: String? = null
    private var analyticsScreen: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The layout root is cast directly to ViewPager, so the layout's root must be a ViewPager.
        val view = inflater.inflate(R.layout.ac_frag_mod_onboarding, container, false)
        pager = view as ViewPager
        // With no fragmentManager no adapter is created, and the pager is left empty.
        adapter = fragmentManager?.let { CCModularOnboardingAdapter(it) }
        adapter?.data = data
        adapter?.prefsKey = prefsKey
        adapter?.nextPageListener = NextPageListener()
        pager?.adapter = adapter
        return view
    }

    fun setData(fileName: String, ccHost: CCHostActivity) {
        // With no working locale the file is read from config/onboarding/en-US/<fileName>.
        val locale = ccHost.workingAppLocale?.ccapi_locale ?: "en-US"
        data = CCModularOnboarding(getFileJSON(ccHost, "config/onboarding/$locale", fileName), ccHost)
    }

    fun setPrefsKey(prefsKey: String) {
        this.prefsKey = prefsKey
    }

    fun setAnalyticsScreen(analyticsScreen: String) {
        this.analyticsScreen = analyticsScreen
    }

    /**
     * The screen view is logged on every start, including returns from the background, but only if
     * a screen name was set.
     */
    override fun onStart() {
       super.onStart()
        if(analyticsScreen != null) {
            firebaseScreenView(analyticsScreen!!)
        }
    }

    inner class NextPageListener: View.OnClickListener {
        /**
         * With 3 pages, clicks on pages 0 and 1 move forward, and on page 2 the check 2+1 >= 3
         * fires and the host's back press runs. With no pager or adapter the count is 0, so a
         * click always goes back.
         */
        override fun onClick(v: View) {
            try {
                // setCurrentItem stays on the last page, so the end is signalled here.
                if ((pager?.currentItem ?: 0) + 1 >= (pager?.adapter?.count ?: 0)) throw IndexOutOfBoundsException()
                pager?.setCurrentItem(
                    pager?.let { it.currentItem + 1 } ?: 0,
                    true)

            } catch (e: IndexOutOfBoundsException) {
                ccHost?.onBackPressed()
            }
        }
    }

    companion object {
        const val TAG = "CCFragModularOnb"
    }
}
