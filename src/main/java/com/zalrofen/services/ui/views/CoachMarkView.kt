/*
 * A full-screen overlay, added to the target's root view, that darkens everything except the
 * target and places a rounded message bubble beside it. onLayout measures the target relative to
 * the overlay, stores that rectangle in hole and moves the bubble by translation. onDraw then
 * paints the dim layer and leaves the hole clear. The setters return the view so they can be
 * chained before show(), and a tap on the overlay removes it.
 */
package com.zalrofen.services.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ViewGroup
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A one-time tip: dims the screen except `target` and shows a message bubble below it (above it
 * when there is no room). A tap or `dismiss()` removes it.
 */
class CoachMarkView(context: Context, private val target: View) : FrameLayout(context) {

    /** The message bubble. */
    class CoachMarkMessage(context: Context) : FrameLayout(context) {
        val textView = TextView(context)

        init {
            // PADDING is in dp; the same pixel value serves as both padding and corner radius.
            val padding = (PADDING * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(textView)
            background = GradientDrawable().apply { cornerRadius = padding.toFloat() }
        }
    }

    val coachMarkMessage = CoachMarkMessage(context)

    /**
     * Black at alpha 170 of 255.
     */
    private val dim = Paint().apply { color = Color.argb(170, 0, 0, 0) }
    private val hole = RectF()

    init {
        // FrameLayout skips onDraw by default; this turns it on so the dim layer gets painted.
        setWillNotDraw(false)
        addView(coachMarkMessage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The overlay is clickable over its whole area, including above the target, so taps reach
        // this listener.
        setOnClickListener { dismiss() }
    }

    /**
     * Has effect only while the background is still the GradientDrawable set in CoachMarkMessage's
     * init.
     */
    fun setMessageBackgroundColor(color: Int) = apply {
        (coachMarkMessage.background as? GradientDrawable)?.setColor(color)
    }

    fun setMessage(text: String) = apply { coachMarkMessage.textView.text = text }

    fun setMessageTextSize(sizeSp: Int) = apply {
        coachMarkMessage.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp.toFloat())
    }

    fun setTextColor(color: Int) = apply { coachMarkMessage.textView.setTextColor(color) }

    fun setMessageTypeface(typeface: Typeface) = apply { coachMarkMessage.textView.typeface = typeface }

    /** Covers the window that holds the target. */
    fun show() {
        // Prevents a second add when show() is called while already shown.
        if (parent == null) {
            (target.rootView as? ViewGroup)?.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Both locations are in window coordinates, so their difference places the target inside
        // this overlay even if the overlay is not at the window's origin.
        val own = IntArray(2).also { getLocationInWindow(it) }
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        hole.set(
            (at[0] - own[0]).toFloat(), (at[1] - own[1]).toFloat(),
            (at[0] - own[0] + target.width).toFloat(), (at[1] - own[1] + target.height).toFloat()
        )
        val message = coachMarkMessage
        message.translationX = ((width - message.width) / 2).toFloat()
        // Below the hole if it fits, else above it. For example, with height 1000, hole bottom 900
        // and a 150 px message, 1050 exceeds 1000, so the bubble goes to hole.top - 150.
        message.translationY = if (hole.bottom + message.height <= height) hole.bottom else hole.top - message.height
    }

    override fun onDraw(canvas: Canvas) {
        val shade = Path().apply {
            // With EVEN_ODD, the area covered by both rectangles is left unfilled, so the target
            // is not dimmed.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(hole, Path.Direction.CW)
        }
        canvas.drawPath(shade, dim)
    }

    private companion object {
        const val PADDING = 12f
    }
}
