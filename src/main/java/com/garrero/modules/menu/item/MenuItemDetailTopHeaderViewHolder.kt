/*
 * Header row of the menu item detail list, showing the item's title and an optional description.
 */
package com.garrero.modules.menu.item

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

// Binds Pair(name, description) at the top of the item detail list
class MenuItemDetailTopHeaderViewHolder(itemView: View, listener: AdapterClickListener?) :
    BaseViewHolder<Pair<Any?, Any?>>(itemView, listener) {

    override fun bind(item: Pair<Any?, Any?>, position: Int) {
        itemView.findViewById<TextView>(R.id.imidh_title).text = item.first as? String ?: ""
        itemView.findViewById<TextView>(R.id.imidh_description).apply {
            text = item.second as? String ?: ""
            // Only the description collapses: Pair("Soup", null) shows the title and hides the
            // description with GONE, while the title view stays visible even when empty.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    companion object {
        @JvmField val layoutId = R.layout.item_menu_item_detail_header
    }
}
