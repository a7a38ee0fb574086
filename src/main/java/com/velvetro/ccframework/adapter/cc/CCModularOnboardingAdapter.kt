/*
 * A pager adapter that makes one CCFragModularOnboardingPage for each page of the assigned
 * CCModularOnboarding data. Each page copies prefsKey, data and nextPageListener when it is
 * created, so these must be set before the pager asks for pages. With no data, the count is zero
 * and no pages are made.
 */
package com.velvetro.ccframework.adapter.cc

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboardingPage

class CCModularOnboardingAdapter constructor(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    companion object {
        private val TAG = "ModOnboardingAdapter"
    }

    var prefsKey: String? = null
    var data: CCModularOnboarding? = null
    var nextPageListener: CCFragModularOnboarding.NextPageListener? = null


    /**
     * Each page also gets its index in an "idx" argument. Arguments survive the fragment being
     * recreated from saved state, which the fields set directly do not.
     */
    override fun getItem(i: Int): Fragment {


        val page = CCFragModularOnboardingPage()
        page.prefsKey = prefsKey

        data?.let {
            // The page content comes from pages[i], but the count comes from size, so every index
            // stays within pages only while size does not exceed that list's length.
            page.data = it.pages.get(i)
            page.numPages = it.size
            nextPageListener?.let {
                page.nextPageListener = it
            }
        }

        val args = Bundle()
        args.putInt("idx", i)
        page.arguments = args
        return page
    }
    override fun getCount(): Int {
        data?.let {
            return it.size
        }
        return 0
    }
}
