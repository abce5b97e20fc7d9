/*
 * Draws its children normally, then overlays a translucent white gradient band, half the view
 * wide, that crosses from left to right once every 1200 ms. The band's position is computed from
 * the clock on each draw, and the view requests another frame while it is visible.
 */
package com.zalrofen.services.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A placeholder shown while content loads: its children (grey shapes) with a light band
 * sweeping over them.
 */
class SkeletonLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val shimmer = Paint()

    init {
        setWillNotDraw(false)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (width == 0) return
        val band = width / 2f
        // The band travels the width plus two band widths, starting one band off the left edge.
        // For example, width 400 gives band 200, and at 600 ms into the cycle x = 0.5 × 800 − 200
        // = 200.
        val x = (SystemClock.uptimeMillis() % SWEEP_MS) / SWEEP_MS.toFloat() * (width + 2 * band) - band
        shimmer.shader = LinearGradient(
            x - band / 2, 0f, x + band / 2, 0f,
            intArrayOf(Color.TRANSPARENT, Color.argb(110, 255, 255, 255), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), shimmer)
        // Stops scheduling frames while not visible; a later redraw starts the sweep again.
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }

    private companion object {
        const val SWEEP_MS = 1200L
    }
}
