/*
 * Pulses a text view in three 300 ms stages, chained through end actions so each one begins only
 * after the previous finishes.
 */
package com.garrero.modules.menu.item

import android.widget.TextView

internal class MenuItemDetailViewHolderSetupHeaderClosure1x2x1(private val textView: TextView): Runnable {

    // Pulse: scale up, back down, then up again.
    override fun run() {
        // The deltas add up to +0.1, so a scale of 1.0 ends at 1.1. Repeated runs keep growing the
        // text by 0.1 each time.
        textView.animate()
            .scaleXBy(0.1f)
            .scaleYBy(0.1f)
            .setDuration(300L)
            .withEndAction {
                textView.animate()
                    .scaleXBy(-0.1f)
                    .scaleYBy(-0.1f)
                    .setDuration(300L)
                    .withEndAction {
                        textView.animate()
                            .scaleXBy(0.1f)
                            .scaleYBy(0.1f)
                            .setDuration(300L)
                            .withEndAction {}
                            .start()
                    }
                    .start()
            }
            .start()
    }
}
