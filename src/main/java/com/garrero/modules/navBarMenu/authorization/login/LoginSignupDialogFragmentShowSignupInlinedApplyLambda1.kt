/*
 * Swaps the signup layout into the given container and wires its controls through the fragment.
 * The view is inflated against the fragment view's parent only for layout params. Then an animator
 * raises alpha by 1, e.g. from 0 to fully visible over 100 ms.
 */
package com.garrero.modules.navBarMenu.authorization.login

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import com.garrero.R

// Replaces the container content with the signup layout and fades it in
internal class LoginSignupDialogFragmentShowSignupInlinedApplyLambda1(
    private val layout: FrameLayout,
    private val fragment: LoginSignupDialogFragment,
    private val animate: Boolean
) : Runnable {
    override fun run() {
        layout.removeAllViews()
        layout.addView(
            LayoutInflater.from(layout.context)
                .inflate(R.layout.item_dialog_fragment_signup, fragment.view?.parent as? ViewGroup, false)
        )
        fragment.setupSignupInteractions()
        // ViewPropertyAnimator starts on its own on the next frame, so no start() call is needed.
        layout.animate().setInterpolator(AccelerateDecelerateInterpolator()).alphaBy(1f).setDuration(100L)
    }
}
