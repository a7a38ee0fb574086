package com.velvetro.ccframework.fragment.onboarding

import android.content.Context
import android.widget.ImageView

import com.velvetro.acframework.fragment.ACTutorialPageFragment
import com.velvetro.ccframework.CCHostActivity

/**
 * A single tutorial page whose image is loaded through the host's API content provider.
 */
class CCAppOnboardingPageFragment : ACTutorialPageFragment() {

    /**
     * If the context is not a CCHostActivity or it has no provider, the image view is left
     * unchanged.
     */
    override fun setDrawable(ctx: Context, imgFilename: String, iv: ImageView) {
        (ctx as? CCHostActivity)?.apiContentProvider?.setApiDrawable(imgFilename, iv)
    }
}
