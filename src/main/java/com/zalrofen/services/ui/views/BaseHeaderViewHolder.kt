package com.zalrofen.services.ui.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrofen.services.ui.adapters.AdapterWithHeaderClickListener

/**
 * Section header holder; its companion object gives `layoutId` (inline header) and
 * `focusedLayoutId` (the pinned or first header).
 */
abstract class BaseHeaderViewHolder<T>(
    itemView: View,
    @Suppress("UNUSED_PARAMETER") listener: AdapterWithHeaderClickListener?
) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: T, position: Int)

    abstract fun bindFocusedHeader(item: T, position: Int)
}
