/*
 * Shows the time picker in place of the order-option view. The resize targets the picker's
 * measured height, and the block passed with it swaps the views in the root frame. The picker and
 * its interactions are set up only after it is attached.
 */
package com.garrero.modules.orderOptionDialog

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import com.garrero.R
import com.zalrofen.services.extensions.getCalculatedHeight

class OrderOptionDialogFragmentShowTimePickerClosure(private val owner: OrderOptionDialogFragment) : Runnable {
    override fun run() {
        owner.heightResizeAnimation(owner.timePickerView.getCalculatedHeight()) {
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.addView(owner.timePickerView)
            owner.requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.removeView(owner.orderOptionView)
            // Setup runs after addView, so the picker is already in the view hierarchy when it is
            // configured.
            owner.setupTimePickerView()
            owner.setupTimePickerInteractions()

            owner.orderOptionView.animate().setInterpolator(AccelerateDecelerateInterpolator()).alphaBy(1.0f).setDuration(100L).start()
        }
    }
}
