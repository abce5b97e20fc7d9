/*
 * Shows a header's data as the title text of an order history row, and bind itself sets no click
 * handler.
 */
package com.garrero.modules.navBarMenu.orderHistory

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.models.HeaderData
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

class OrderHistoryTitleViewHolder(
    itemView: View,
    private val itemListeners: AdapterClickListener? = null,
    ) : BaseViewHolder<HeaderData>(itemView, itemListeners) {

    companion object {
        const val layoutId = R.layout.item_order_history_title
    }

    override fun bind(item: HeaderData, position: Int) {
        // Data that is not a String, including null, shows as empty text rather than failing the
        // cast.
        itemView.findViewById<TextView>(R.id.ioht_title).text = (item.data as? String) ?: ""
    }
}
