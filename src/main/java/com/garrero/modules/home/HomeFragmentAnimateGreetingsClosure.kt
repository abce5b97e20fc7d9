/*
 * Slides the name view down 20 px while raising its alpha by 1 over 400 ms, then does the same for
 * the body view. The listener runs only after both animations end, so if either view is missing it
 * is never called.
 */
package com.garrero.modules.home

import android.view.animation.AccelerateInterpolator
import android.widget.TextView

import com.garrero.R

class HomeFragmentAnimateGreetingsClosure(
    private val fragment: HomeFragment,
    private val listener: () -> Unit
) : Runnable {
    override fun run() {
        fragment.requireView().findViewById<TextView?>(R.id.home_name)?.apply {
            // Starting 20 px up and moving by +20 ends each view at translationY 0, its laid-out
            // position.
            translationY = -20f
            animate().setInterpolator(AccelerateInterpolator()).translationYBy(20f)
                .alphaBy(1f).setDuration(400).withEndAction {
                    // Slide in the body once the name is shown, then notify the listener
                    fragment.requireView().findViewById<TextView?>(R.id.home_body)?.apply {
                        translationY = -20f
                        animate().setInterpolator(AccelerateInterpolator()).translationYBy(20f)
                            .alphaBy(1f).setDuration(400).withEndAction { listener() }.start()
                    }
                }.start()
        }
    }
}
