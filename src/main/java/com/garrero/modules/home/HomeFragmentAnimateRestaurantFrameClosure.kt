/*
 * Raises the restaurant frame's alpha by 1 over 500 ms and asks the fragment to check for a closer
 * location only once that finishes. If the frame is absent, the check never runs.
 */
package com.garrero.modules.home

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import com.garrero.R

class HomeFragmentAnimateRestaurantFrameClosure(
    private val fragment: HomeFragment
) : Runnable {
    override fun run() {
        fragment.requireView().findViewById<FrameLayout?>(R.id.home_restaurant_frame)?.apply {
            animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alphaBy(1f)
                .setDuration(500)
                .withEndAction { fragment.checkForCloserLocation() }
                .start()
        }
    }
}
