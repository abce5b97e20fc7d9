package com.garrero.utils.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

// The onboarding pager: page changes scroll slower by a factor
class ScrollDurationViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private val scroller = DurationScroller(context)

    init {
        ViewPager::class.java.getDeclaredField("mScroller").apply {
            isAccessible = true
            set(this@ScrollDurationViewPager, scroller)
        }
    }

    fun setScrollDurationFactor(factor: Double) {
        scroller.factor = factor
    }

    private class DurationScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
        var factor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
        }
    }
}
