/*
 * A tutorial pager adapter that keeps all of ACTutorialPageAdapter's behaviour and changes only
 * the fragment makePage creates, which is CCAppOnboardingPageFragment.
 */
package com.velvetro.ccframework.adapter.cc

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACViewPage
import com.velvetro.acframework.fragment.ACTutorialPageAdapter
import com.velvetro.acframework.fragment.ACTutorialPageFragment
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingPageFragment

class CCAppOnboardingAdapter constructor(host: ACHostActivity, tutorial: List<ACViewPage>) : ACTutorialPageAdapter(host, tutorial) {
    override fun makePage(): ACTutorialPageFragment {
        return CCAppOnboardingPageFragment()
    }
}
