/*
 * Binds a header row from HeaderData and shows the category name when the payload is a
 * MenuCategory. bind and bindFocusedHeader fill the same title view in the same way. They differ
 * only in which listener callback a click fires: onHeaderClick or onFocusedHeaderClick. The
 * companion exposes a default layout and a focused layout for whoever inflates this holder.
 */
package com.garrero.modules.menu

import android.view.View
import androidx.annotation.LayoutRes
import com.garrero.R
import com.zalrofen.models.HeaderData
import com.zalrofen.models.MenuCategory
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.AdapterWithHeaderClickListener
import com.zalrofen.services.ui.views.BaseHeaderViewHolder
import kotlinx.android.synthetic.main.item_menu_header_default.view.*

class MenuItemHeaderViewHolder(
    itemView: View,
    val listener: AdapterWithHeaderClickListener? = null,
) : BaseHeaderViewHolder<HeaderData>(itemView, listener) {

    companion object {
        @LayoutRes
        @JvmField
        val layoutId = R.layout.item_menu_header_default

        @LayoutRes
        @JvmField
        val focusedLayoutId = R.layout.item_menu_header_focused
    }

    override fun bind(item: HeaderData, position: Int) {
        // A payload of any other type, or a null one, casts to null and leaves the title
        // untouched. A recycled view can then still show the previous category's name.
        val headerItem = (item.data as? MenuCategory)
        headerItem?.let {
            itemView.imh_title.text = headerItem.name
        }

        // The click handler is attached even when the listener is null, so the click is simply
        // dropped. It is replaced on every bind, so the reported position stays current.
        itemView.setOnSafeClickListener { listener?.onHeaderClick(itemView, position) }
    }

    override fun bindFocusedHeader(item: HeaderData, position: Int) {
        val headerItem = (item.data as? MenuCategory)
        headerItem?.let {
            itemView.imh_title.text = headerItem.name
        }

        itemView.setOnSafeClickListener { listener?.onFocusedHeaderClick(itemView, position) }
    }
}
