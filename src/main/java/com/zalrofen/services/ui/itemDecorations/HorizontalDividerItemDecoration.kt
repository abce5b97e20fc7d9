package com.zalrofen.services.ui.itemDecorations

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of `markerSize` px filled with `divider` between the items of a horizontal list, and
 * `margin` px before the first item and after the last.
 */
class HorizontalDividerItemDecoration(
    private val divider: Drawable,
    private val markerSize: Int,
    private val margin: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        outRect.left = if (position == 0) margin else markerSize
        if (position == (parent.adapter?.itemCount ?: 0) - 1) outRect.right = margin
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) <= 0) continue
            val right = child.left + child.translationX.toInt()
            divider.setBounds(right - markerSize, child.top, right, child.bottom)
            divider.draw(c)
        }
    }
}
