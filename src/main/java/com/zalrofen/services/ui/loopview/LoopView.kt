/*
 * Draws a scrolling wheel of string items, and the row resting between the two centre lines is the
 * selection. All motion goes through one float, scrollOffset, which drags, the OverScroller's
 * fling and settle animations in computeScroll, and the setters all change through moveTo; moveTo
 * clamps the offset when the wheel does not loop. When a gesture or animation ends, settle snaps
 * to the nearest row and only then reports selectedItem to the listener. Each row is twice the
 * text size tall, and the view asks for five rows of height.
 */
package com.zalrofen.services.ui.loopview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A wheel picker: the items scroll past two lines in the middle, and the one that comes to rest
 * there is selected and reported to the listener. It loops round unless setNotLoop() is called.
 */
class LoopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    val paintCenterText = textPaint(Color.BLACK)
    val paintOuterText = textPaint(Color.GRAY)
    private val paintLine = Paint().apply { color = Color.LTGRAY }
    private var items: List<String> = emptyList()
    private var listener: OnItemSelectedListener? = null
    private var loop = true
    private var itemHeight = 0f

    /** px scrolled since item 0 was in the middle */
    private var scrollOffset = 0f
    private val scroller = OverScroller(context)
    /**
     * Stops any fling or settle in progress so a new touch takes over; returning true lets the
     * detector report the rest of the gesture.
     */
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            scroller.forceFinished(true)
            return true
        }

        // distanceY is positive when the finger moves up, which raises the offset and brings later
        // items into the middle.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            moveTo(scrollOffset + distanceY)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // When looping, the bounds are half the Int range each way, so the fling is
            // practically unbounded without overflowing. Otherwise it stops between the first and
            // the last item.
            val (min, max) = if (loop) Int.MIN_VALUE / 2 to Int.MAX_VALUE / 2 else 0 to maxOffset().toInt()
            // velocityY is negated because an upward flick has a negative velocity but must raise
            // the offset.
            scroller.fling(0, scrollOffset.toInt(), 0, -velocityY.toInt(), 0, 0, min, max)
            postInvalidateOnAnimation()
            return true
        }
    })

    /**
     * Rounds to the row nearest the middle, then indexOf wraps or clamps it. For example,
     * itemHeight 64 and offset 100 give 1.56, which rounds to 2.
     */
    val selectedItem: Int
        get() = indexOf((scrollOffset / itemHeight).roundToInt())

    init {
        setTextSize(16f)
    }

    fun setListener(listener: OnItemSelectedListener) {
        this.listener = listener
    }

    fun setItems(items: List<String>) {
        this.items = ArrayList(items)
        // Re-clamps the current offset to the new item count when not looping.
        moveTo(scrollOffset)
    }

    fun setCurrentPosition(position: Int) {
        scroller.forceFinished(true)
        // Jumps without animation and without calling the listener; negative positions become 0.
        moveTo(position.coerceAtLeast(0) * itemHeight)
    }

    /** In sp. */
    fun setTextSize(size: Float) {
        val px = size * resources.displayMetrics.scaledDensity
        paintCenterText.textSize = px
        paintOuterText.textSize = px
        // Keeps the same row in the middle across a size change. For example, offset 96 at height
        // 32 is row 3, which becomes offset 192 at the new height 64.
        val position = if (itemHeight > 0) scrollOffset / itemHeight else 0f
        itemHeight = px * LINE_SPACING
        scrollOffset = position * itemHeight
        requestLayout()
    }

    fun setCenterTextColor(color: Int) {
        paintCenterText.color = color
        invalidate()
    }

    fun setOuterTextColor(color: Int) {
        paintOuterText.color = color
        invalidate()
    }

    fun setNotLoop() {
        loop = false
        moveTo(scrollOffset)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((itemHeight * VISIBLE_ITEMS).toInt(), heightMeasureSpec)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        // After a fling the scroller is still running, and computeScroll settles when it ends; a
        // plain drag release settles here.
        if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && scroller.isFinished) {
            settle()
        }
        return true
    }

    /**
     * Runs each frame while the scroller is active and keeps requesting frames until it finishes.
     */
    override fun computeScroll() {
        if (!scroller.computeScrollOffset()) return
        moveTo(scroller.currY.toFloat())
        if (scroller.isFinished) settle() else postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        val middle = height / 2f
        if (items.isNotEmpty()) {
            // Covers every row whose centre lies within half the view height of the middle,
            // rounded outward. For example, height 320, itemHeight 64 and offset 0 give i from -3
            // to 3.
            for (i in floor((scrollOffset - middle) / itemHeight).toInt()..ceil((scrollOffset + middle) / itemHeight).toInt()) {
                // When looping, mod wraps negative indices; with 5 items, -1 becomes 4.
                if (!loop && i !in items.indices) continue
                val y = middle + i * itemHeight - scrollOffset
                val paint = if (abs(y - middle) < itemHeight / 2) paintCenterText else paintOuterText
                // Subtracting half of descent plus ascent centres the glyphs vertically on y.
                canvas.drawText(items[i.mod(items.size)], width / 2f, y - (paint.descent() + paint.ascent()) / 2, paint)
            }
        }
        canvas.drawLine(0f, middle - itemHeight / 2, width.toFloat(), middle - itemHeight / 2, paintLine)
        canvas.drawLine(0f, middle + itemHeight / 2, width.toFloat(), middle + itemHeight / 2, paintLine)
    }

    private fun indexOf(position: Int) = when {
        items.isEmpty() -> 0
        loop -> position.mod(items.size)
        else -> position.coerceIn(0, items.lastIndex)
    }

    /**
     * The offset at which the last item is in the middle; 0 for an empty list.
     */
    private fun maxOffset() = (items.size - 1).coerceAtLeast(0) * itemHeight

    private fun moveTo(offset: Float) {
        scrollOffset = if (loop) offset else offset.coerceIn(0f, maxOffset())
        invalidate()
    }

    /** Brings the nearest item to the middle, then reports it. */
    private fun settle() {
        // Within 1 px of a row it snaps and reports. Otherwise it animates there over SETTLE_MS,
        // and computeScroll calls settle again when that animation ends.
        val target = (scrollOffset / itemHeight).roundToInt() * itemHeight
        if (abs(target - scrollOffset) < 1f) {
            moveTo(target)
            listener?.onItemSelected(selectedItem)
        } else {
            scroller.startScroll(0, scrollOffset.roundToInt(), 0, (target - scrollOffset).roundToInt(), SETTLE_MS)
            postInvalidateOnAnimation()
        }
    }

    private fun textPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textAlign = Paint.Align.CENTER
    }

    private companion object {
        const val LINE_SPACING = 2f
        const val VISIBLE_ITEMS = 5
        const val SETTLE_MS = 200
    }
}
