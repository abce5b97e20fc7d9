/*
 * Fills one row of the expired-items list with a shopping cart item's quantity, name and menu
 * selections, and exposes its row layout through a static companion field.
 */
package com.garrero.modules.checkout.itemExpiredDialog

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.garrero.R
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

class ItemExpiredViewHolder(itemView: View, val itemListener: AdapterClickListener?) : BaseViewHolder<ShoppingCartItem>(itemView, itemListener) {
    companion object {
        @LayoutRes
        @JvmField
        val layoutId = R.layout.item_item_expired
    }

    override fun bind(item: ShoppingCartItem, position: Int) {
        // A null quantity shows an empty field instead of the text "null".
        itemView.findViewById<TextView>(R.id.iie_order_quantity).text = "${item.quantity ?: ""}"

        itemView.findViewById<TextView>(R.id.iie_order_title).text = item.name

        itemView.findViewById<TextView>(R.id.iie_order_body).text = item.getMenuItemSelectionsWithoutPrice()
    }
}
