/*
 * Footer row of the menu item detail list; it shows the special instructions and passes clicks to
 * the adapter's listener.
 */
package com.garrero.modules.menu.item

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

// Binds Pair(hint, specialInstructions); a click opens the special-instructions modal
class MenuItemDetailFooterViewHolder(itemView: View, private val listener: AdapterClickListener?) :
    BaseViewHolder<Pair<Any?, Any?>>(itemView, listener) {

    override fun bind(item: Pair<Any?, Any?>, position: Int) {
        itemView.findViewById<TextView>(R.id.imidf_instructions).apply {
            // Non-String values, null included, become empty, so Pair(null, null) shows neither a
            // hint nor any text.
            hint = item.first as? String ?: ""
            text = item.second as? String ?: ""
        }
        // The listener is set again on each bind, so a recycled row reports its current position.
        itemView.setOnSafeClickListener { listener?.onClick(itemView, position) }
    }

    companion object {
        @JvmField val layoutId = R.layout.item_menu_item_detail_footer
    }
}
