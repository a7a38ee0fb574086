package com.velvetro.acframework.nav

import com.velvetro.acframework.R
import com.velvetro.acframework.fragment.ACBaseFragment

/**
 * This class represents the transitions to use for this transaction
 */
class ACTransactionConfig {
    /**
     * The navigation mode to use
     */
    var navMode: ACBaseFragment.NavMode

    /**
     * The enter animation to use, if any. Be sure to also configure exit.
     */
    var animationEnter = 0

    /**
     * The exit animation to use, if any. Be sure to also configure enter.
     */
    var animationExit = 0

    /**
     * The dismiss enter animation to use, if any. Be sure to also configure dismiss exit.
     */
    var animationEnterDismiss = 0

    /**
     * The dismiss exit animation to use, if any. Be sure to also configure dismiss enter.
     */
    var animationExitDismiss = 0

    /**
     * The dismiss animations stay 0, which is not dont_move, so hasCustomAnimation returns true
     * for this config.
     */
    constructor(navMode: ACBaseFragment.NavMode, animationEnter: Int, animationExit: Int) {
        this.navMode = navMode
        this.animationEnter = animationEnter
        this.animationExit = animationExit
    }

    constructor(navMode: ACBaseFragment.NavMode, animationEnter: Int, animationExit: Int, animationEnterDismiss: Int, animationExitDismiss: Int) {
        this.navMode = navMode
        this.animationEnter = animationEnter
        this.animationExit = animationExit
        this.animationEnterDismiss = animationEnterDismiss
        this.animationExitDismiss = animationExitDismiss
    }

    /**
     * Create a transition using a default navigation mode
     * @param navMode The navigation mode
     */
    constructor(navMode: ACBaseFragment.NavMode) {
        // Track the nav mode
        this.navMode = navMode

        // Look at navigation mode to configure transitions
        when (navMode) {
            // All four are dont_move, so hasCustomAnimation is false for ROOT.
            ACBaseFragment.NavMode.ROOT -> {
                animationEnter = R.animator.dont_move
                animationExit = R.animator.dont_move
                animationEnterDismiss = R.animator.dont_move
                animationExitDismiss = R.animator.dont_move
            }
            ACBaseFragment.NavMode.PUSH -> {
                animationEnter = R.animator.frag_slide_left
                animationExit = R.animator.frag_slide_out_left
                animationEnterDismiss = R.animator.frag_slide_right
                animationExitDismiss = R.animator.frag_slide_out_right
            }
            // Only the presented fragment moves, up when shown and down when dismissed; the one
            // beneath stays still.
            ACBaseFragment.NavMode.PRESENT -> {
                animationEnter = R.animator.frag_slide_up
                animationExit = R.animator.dont_move
                animationEnterDismiss = R.animator.dont_move
                animationExitDismiss = R.animator.frag_slide_out_down
            }
            // Uses the platform fade animators, not the framework's own resources.
            ACBaseFragment.NavMode.PRESENT_OVERLAY -> {
                animationEnter = android.R.animator.fade_in
                animationExit = R.animator.dont_move
                animationEnterDismiss = R.animator.dont_move
                animationExitDismiss = android.R.animator.fade_out
            }
            else -> {
            }
        }
    }

    /**
     * Returns whether or not any "real" animators are set
     * @return True if animators are set, false if they're all set to "dont move"
     */
    fun hasCustomAnimation(): Boolean {
        // Only dont_move counts as no animation; a value left at 0, as for modes outside the when,
        // counts as set.
        return (animationEnter != R.animator.dont_move
                || animationExit != R.animator.dont_move
                || animationEnterDismiss != R.animator.dont_move
                || animationExitDismiss != R.animator.dont_move)
    }
}
