/*
 * A ViewPager whose scroller stretches each startScroll duration by a factor that can be set, 1.0
 * by default.
 */
package com.garrero.utils.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose page changes in code scroll [setScrollDurationFactor] times slower
 */
class ScrollDurationViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var factor = 1.0

    init {
        // Replaces ViewPager's private mScroller by reflection; getDeclaredField throws if no
        // field of that name exists.
        ViewPager::class.java.getDeclaredField("mScroller").apply {
            isAccessible = true
            set(this@ScrollDurationViewPager, object : Scroller(context, DecelerateInterpolator()) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    // factor is read on every scroll, so a later setScrollDurationFactor call
                    // applies to the next scroll. For example, 250 ms with factor 1.5 becomes 375,
                    // and fractions are truncated.
                    super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
                }
            })
        }
    }

    fun setScrollDurationFactor(factor: Double) {
        this.factor = factor
    }
}
