/*
 * A Runnable that rebuilds a container around the login view and wires it through the fragment.
 */
package com.garrero.modules.navBarMenu.authorization.login

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import com.garrero.R

// Replaces the container content with the login layout and fades it in
internal class LoginSignupDialogFragmentShowLoginInlinedApplyLambda1(
    private val layout: FrameLayout,
    private val fragment: LoginSignupDialogFragment,
    private val animate: Boolean
) : Runnable {
    override fun run() {
        layout.removeAllViews()
        layout.addView(
            LayoutInflater.from(layout.context)
                .inflate(R.layout.item_dialog_fragment_login, fragment.view?.parent as? ViewGroup, false)
        )
        fragment.setupLoginInteractions()
        // alphaBy adds 1 to the current alpha over 100 ms, so a container at 0 ends fully opaque.
        layout.animate().setInterpolator(AccelerateDecelerateInterpolator()).alphaBy(1f).setDuration(100L)
    }
}
