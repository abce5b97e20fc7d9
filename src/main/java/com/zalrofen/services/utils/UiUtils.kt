/*
 * Changes a view's height over 200 ms by rewriting its layout-params height on every frame, then
 * gives a root view bottom-anchored params and calls back.
 */
package com.zalrofen.services.utils

import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.animation.doOnEnd

object UiUtils {
    /** Animates [view]'s height to [amount] px, then lets [rootView] wrap its content at the bottom and calls [doOnEnd]. */
    fun heightResizeAnimation(amount: Int, view: View?, rootView: View?, doOnEnd: () -> Unit) {
        // A null view starts from 0 and its frame updates do nothing, so only the end step has an
        // effect.
        ValueAnimator.ofInt(view?.height ?: 0, amount).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 200
            addUpdateListener {
                view?.layoutParams?.height = it.animatedValue as Int
                view?.requestLayout()
            }
            doOnEnd {
                // This replaces the root's params entirely, dropping any earlier margins or
                // height.
                rootView?.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.BOTTOM }
                doOnEnd()
            }
            start()
        }
    }
}
