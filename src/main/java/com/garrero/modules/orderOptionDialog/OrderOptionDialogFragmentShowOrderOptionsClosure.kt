/*
 * Brings the dialog back to its order-option view from whatever view is showing. It resizes toward
 * the options view's measured height, then moves that view into the root frame and removes the
 * current one. It then relayouts the frame and refreshes the options from the owner's restaurant.
 */
package com.garrero.modules.orderOptionDialog

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import com.garrero.R
import com.zalrofen.services.extensions.getCalculatedHeight

class OrderOptionDialogFragmentShowOrderOptionsClosure(private val owner: OrderOptionDialogFragment, private val currentView: View) : Runnable {
    override fun run() {
        owner.heightResizeAnimation(owner.orderOptionView.getCalculatedHeight()) {
            (owner.orderOptionView.parent as? ViewGroup)?.removeView(owner.orderOptionView)
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.addView(owner.orderOptionView)
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.removeView(currentView)
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.requestLayout()

            // If no restaurant is returned, the view is shown without being refreshed.
            owner.retrieveRestaurant()?.run {
                owner.updateOrderOptionsView(this)
            }

            currentView.animate().setInterpolator(AccelerateDecelerateInterpolator()).alphaBy(1.0f).setDuration(100L).start()
        }
    }
}
