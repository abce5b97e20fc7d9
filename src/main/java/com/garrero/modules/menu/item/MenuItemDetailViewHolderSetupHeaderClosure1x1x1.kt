/*
 * Runs a three-stage pulse on a card. Each stage starts from the end action of the stage before
 * it, so the stages run one after another.
 */
package com.garrero.modules.menu.item

import androidx.cardview.widget.CardView

internal class MenuItemDetailViewHolderSetupHeaderClosure1x1x1(private val card: CardView): Runnable {

    // Pulse: scale up, back down, then up again.
    override fun run() {
        // Scaling is relative: from 1.0 the card goes to 1.1, back to 1.0, then to 1.1 over 900 ms
        // and stays enlarged. A second run climbs to 1.2.
        card.animate()
            .scaleXBy(0.1f)
            .scaleYBy(0.1f)
            .setDuration(300L)
            .withEndAction {
                card.animate()
                    .scaleXBy(-0.1f)
                    .scaleYBy(-0.1f)
                    .setDuration(300L)
                    .withEndAction {
                        card.animate()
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
