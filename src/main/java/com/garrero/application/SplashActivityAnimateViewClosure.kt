/*
 * Fades the restaurant image, progress bar and powered-by image in or out together over 200 ms
 * each. The progress bar's fade gets SplashActivityAnimateViewClosure1x1 as its end action, and
 * this closure is passed to it, so listener can be reached from there.
 */
package com.garrero.application

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import com.garrero.R

class SplashActivityAnimateViewClosure(private val activity: SplashActivity, private val isAppearing: Boolean, internal val listener: () -> Unit) : Runnable {
    override fun run() {
        activity.run {
            activity.findViewById<ImageView>(R.id.splash_restaurant)?.animate()?.run {
                // alphaBy changes alpha relative to its current value, so appearing takes a view
                // at 0 to 1, and disappearing takes a view at 1 to 0.
                alphaBy(if (isAppearing) 1F else -1F)
                    ?.setInterpolator(AccelerateDecelerateInterpolator())
                    ?.setDuration(200L)
                    ?.start()
            }

            // Only this fade has an end action, so if the progress bar view is missing, no end
            // action runs.
            activity.findViewById<ProgressBar>(R.id.splash_progressBar)?.animate()?.run {
                alphaBy(if (isAppearing) 1F else -1F)
                    ?.setInterpolator(AccelerateDecelerateInterpolator())
                    ?.setDuration(200L)
                    ?.withEndAction(SplashActivityAnimateViewClosure1x1(this@SplashActivityAnimateViewClosure))
                    ?.start()
            }

            activity.findViewById<ImageView>(R.id.splash_poweredby)?.animate()?.run {
                alphaBy(if (isAppearing) 1F else -1F)
                    ?.setInterpolator(AccelerateDecelerateInterpolator())
                    ?.setDuration(200L)
                    ?.start()
            }
        }
    }
}
