/*
 * Base ItemTouchHelper callback for left swipes; subclasses supply onSwiped to do the deletion.
 * The shouldHandleSwipe predicate can block movement for each holder through getMovementFlags.
 * onChildDraw paints the uncovered strip before the default drawing moves the row.
 */
package com.zalrofen.services.ui.itemHelpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe a row to the left to delete it: a red background with a delete icon shows under the row.
 * Rows for which `shouldHandleSwipe` is false (a header, an empty row) don't move.
 */
abstract class SwipeToDeleteCallback(
    context: Context,
    private val shouldHandleSwipe: (RecyclerView.ViewHolder) -> Boolean
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val background = ColorDrawable(Color.parseColor("#E53935"))
    private val icon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete)

    /**
     * Returning 0 gives the holder no drag or swipe directions, so ItemTouchHelper never starts a
     * swipe on it.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (shouldHandleSwipe(viewHolder)) super.getMovementFlags(recyclerView, viewHolder) else 0

    /**
     * No drag directions are given to SimpleCallback, so this only completes the contract and
     * reordering never happens.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val row = viewHolder.itemView
        // dX is negative while swiping left; the red area runs from the row's right edge back to
        // its moved edge.
        if (dX < 0) {
            background.setBounds(row.right + dX.toInt(), row.top, row.right, row.bottom)
            background.draw(c)
            icon?.let {
                // Centres the icon vertically and keeps it the same distance from the right edge
                // as from the top and bottom. For example, a 48 px row with a 32 px icon gives a
                // margin of 8.
                val margin = (row.height - it.intrinsicHeight) / 2
                it.setBounds(row.right - margin - it.intrinsicWidth, row.top + margin, row.right - margin, row.bottom - margin)
                it.draw(c)
            }
        }
        // The default drawing translates the row by dX, which uncovers the background painted
        // above.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
