package com.zalrofen.services.ui.itemDecorations

import android.view.View

/**
 * What HeaderItemDecoration asks the list about its section headers.
 */
interface HeaderItemDecorationListener {
    fun isHeader(itemPosition: Int): Boolean

    /** Position of the header of the section holding the item, or -1. */
    fun getHeaderPositionFromItem(itemPosition: Int): Int

    fun getHeaderLayout(headerPosition: Int): Int

    fun getFocusedHeaderLayout(headerPosition: Int): Int

    fun bindFocusedHeader(header: View, headerPosition: Int)
}
