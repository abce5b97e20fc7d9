package com.zalrofen.services.ui.adapters

import android.view.View

/**
 * Click events of the section headers, inline or pinned (focused).
 */
interface AdapterWithHeaderClickListener {
    /**
     * position is the adapter position of the clicked header row.
     */
    fun onHeaderClick(v: View, position: Int)

    fun onFocusedHeaderClick(v: View, position: Int)
}
