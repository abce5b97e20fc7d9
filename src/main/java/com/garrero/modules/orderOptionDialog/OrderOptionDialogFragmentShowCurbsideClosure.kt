/*
 * Replaces the order-option view with the curbside view in the dialog's root frame. It passes the
 * curbside view's measured height to the owner's resize animation, along with a block that swaps
 * the views, refreshes the curbside content and focuses it.
 */
package com.garrero.modules.orderOptionDialog

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import com.garrero.R
import com.zalrofen.services.extensions.getCalculatedHeight

class OrderOptionDialogFragmentShowCurbsideClosure(private val owner: OrderOptionDialogFragment) : Runnable {
    override fun run() {
        // The target height is measured before the curbside view is attached to the frame.
        owner.heightResizeAnimation(owner.curbsideViewContainer.curbsideView.getCalculatedHeight()) {
            // requireView throws if the fragment has no view; a missing frame id makes each safe
            // call skip silently.
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.addView(owner.curbsideViewContainer.curbsideView)
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.removeView(owner.orderOptionView)

            owner.curbsideViewContainer.updateView()

            owner.curbsideViewContainer.curbsideView.requestFocus()
            owner.orderOptionView.animate().setInterpolator(AccelerateDecelerateInterpolator()).alphaBy(1.0f).setDuration(100L).start()
        }
    }
}
