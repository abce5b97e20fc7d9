/*
 * Binds one shopping-cart line into a checkout order row, showing its quantity, name, selection
 * text and a two-decimal price. The special-instructions view is hidden when there are none.
 * Clicks are forwarded to the listener only when one was supplied.
 */
package com.garrero.modules.order.orderSummary

import android.view.View

import com.garrero.R
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.item_checkout_order.view.*
import org.jetbrains.anko.sdk27.coroutines.onClick

class ConfirmationOrderViewHolder(
        itemView: View,
        val itemListener: AdapterClickListener?
) : BaseViewHolder<ShoppingCartItem>(itemView, itemListener) {

    companion object {
        const val layoutId: Int = R.layout.item_checkout_order
    }

    override fun bind(item: ShoppingCartItem, position: Int) {
        // A null quantity shows as blank text rather than "null".
        itemView.ico_order_quantity.text = "${item.quantity ?: ""}"
        itemView.ico_order_title.text = item.name
        itemView.ico_order_body.text = item.menuItemSelectionsWithPrice
        // The "###0.00" pattern gives two decimals with no grouping, so 1234.5 becomes "1234.50";
        // a null total shows "0.00".
        itemView.ico_order_price.text = DecimalFormat("###0.00").format(item.itemSumTotal ?: 0.0)
        
        // Null and empty instructions both count as absent.
        if (item.specialInstructions?.isEmpty() ?: true) {
            itemView.ico_order_special_instructions.visibility = View.GONE
        } else {
            itemView.ico_order_special_instructions.visibility = View.VISIBLE
            itemView.ico_order_special_instructions.text = item.specialInstructions
        }
        
        if (itemListener != null) {
            itemView.onClick {
                itemListener.onClick(itemView, position)
            }
        }
    }
}
