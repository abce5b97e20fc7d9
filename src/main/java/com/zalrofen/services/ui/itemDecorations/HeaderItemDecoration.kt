package com.zalrofen.services.ui.itemDecorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider below the rows and keeps the header of the top section pinned: the focused
 * header layout is inflated into `stickyHeaderContainer` (a frame over the top of the list, so the
 * pinned header stays clickable) and bound by the listener; the next header pushes it up.
 *
 * bottomOffset: extra px below the last row once `lastPoll` says no more rows will come, so the last
 * section can still scroll up; showLastDivider: whether the last row gets a divider.
 */
open class HeaderItemDecoration(
    context: Context,
    private val listener: HeaderItemDecorationListener,
    private val divider: Drawable,
    private val stickyHeaderContainer: ViewGroup,
    private val bottomOffset: Int = 0,
    private val showLastDivider: Boolean = true
) : RecyclerView.ItemDecoration() {

    private val inflater = LayoutInflater.from(context)
    private var pinnedHeaderPosition = RecyclerView.NO_POSITION

    /** Row 0 is a disclaimer, outside the sections. */
    var hasDisclaimer = false

    /** No more rows will be added at the end of the list. */
    var lastPoll = true

    /** The divider below the row at `pos`, or null for none. */
    open fun onDrawDrawableInterceptor(pos: Int): Drawable? = divider

    /** Forgets the pinned header (the list is being reloaded). */
    fun invalidate() {
        pinnedHeaderPosition = RecyclerView.NO_POSITION
        stickyHeaderContainer.removeAllViews()
    }

    private fun isLast(parent: RecyclerView, pos: Int) = pos == (parent.adapter?.itemCount ?: 0) - 1

    private fun dividerBelow(parent: RecyclerView, pos: Int): Drawable? =
        if (pos == RecyclerView.NO_POSITION || (!showLastDivider && isLast(parent, pos))) null
        else onDrawDrawableInterceptor(pos)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        outRect.bottom = dividerBelow(parent, pos)?.intrinsicHeight?.coerceAtLeast(1) ?: 0
        if (lastPoll && pos != RecyclerView.NO_POSITION && isLast(parent, pos)) outRect.bottom += bottomOffset
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val drawable = dividerBelow(parent, parent.getChildAdapterPosition(child)) ?: continue
            val top = child.bottom + child.translationY.toInt()
            drawable.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + drawable.intrinsicHeight.coerceAtLeast(1))
            drawable.draw(c)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val topPos = parent.getChildAt(0)?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        val headerPos = if (topPos == RecyclerView.NO_POSITION || (hasDisclaimer && topPos == 0)) -1
        else listener.getHeaderPositionFromItem(topPos)
        if (headerPos < 0 || !listener.isHeader(headerPos)) {
            if (pinnedHeaderPosition != RecyclerView.NO_POSITION) invalidate()
            return
        }
        if (headerPos != pinnedHeaderPosition) {
            stickyHeaderContainer.removeAllViews()
            val header = inflater.inflate(listener.getFocusedHeaderLayout(headerPos), stickyHeaderContainer, false)
            stickyHeaderContainer.addView(header)
            listener.bindFocusedHeader(header, headerPos)
            pinnedHeaderPosition = headerPos
        }
        val header = stickyHeaderContainer.getChildAt(0) ?: return
        var push = 0f
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.top < header.height && listener.isHeader(parent.getChildAdapterPosition(child))) {
                push = (child.top - header.height).toFloat()
                break
            }
        }
        header.translationY = push
    }
}
