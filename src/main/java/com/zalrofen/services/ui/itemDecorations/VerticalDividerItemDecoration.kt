/*
 * Reserves a gap below every row except the last and paints the drawable into that gap.
 * getItemOffsets and onDraw both use hasDivider, so the space laid out and the space painted
 * agree. The divider spans the list's width minus its left and right padding.
 */
package com.zalrofen.services.ui.itemDecorations

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Fills a gap of `spacing` px (the drawable's own height by default) with `drawable` between the
 * rows of a vertical list.
 */
class VerticalDividerItemDecoration(
    private val drawable: Drawable,
    private val spacing: Int = drawable.intrinsicHeight.coerceAtLeast(1)
) : RecyclerView.ItemDecoration() {

    /**
     * For 4 items, positions 0 to 2 get a divider and position 3 does not; a view with NO_POSITION
     * or an empty adapter gets none.
     */
    private fun hasDivider(parent: RecyclerView, position: Int) =
        position != RecyclerView.NO_POSITION && position < (parent.adapter?.itemCount ?: 0) - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (hasDivider(parent, parent.getChildAdapterPosition(view))) outRect.bottom = spacing
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(parent, parent.getChildAdapterPosition(child))) continue
            // Adding translationY keeps the divider attached to its row while the row animates.
            val top = child.bottom + child.translationY.toInt()
            drawable.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + spacing)
            drawable.draw(c)
        }
    }
}
