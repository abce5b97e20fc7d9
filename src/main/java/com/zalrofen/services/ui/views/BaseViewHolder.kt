package com.zalrofen.services.ui.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrofen.services.ui.listeners.AdapterClickListener

/**
 * Holder of the zalrofen adapters. Subclasses keep the listener themselves and give their
 * layout resource id as `layoutId` in their companion object; the adapters build them by
 * reflection through the (View, AdapterClickListener?) constructor.
 */
abstract class BaseViewHolder<T>(
    itemView: View,
    @Suppress("UNUSED_PARAMETER") itemListener: AdapterClickListener?
) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: T, position: Int)

    /** Called when the holder goes back to the pool. */
    open fun recycle() {}

    open fun onDestroy() {}
}
