/*
 * Fills one checkout order row from a shopping cart item, hiding the special-instructions line
 * when there is none, and reports row taps with the position captured at bind time.
 */
package com.garrero.modules.checkout.orderSummary

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import java.text.DecimalFormat
import org.jetbrains.anko.sdk27.coroutines.onClick

class CheckoutOrderViewHolder(itemView: View, val itemListener: AdapterClickListener?) : BaseViewHolder<ShoppingCartItem>(itemView, itemListener) {
    companion object {
        @JvmField
        val layoutId = R.layout.item_checkout_order
    }

    override fun bind(item: ShoppingCartItem, position: Int) {
        itemView.apply {
            // A null quantity shows an empty label rather than the text "null".
            findViewById<TextView>(R.id.ico_order_quantity).text = "${item.quantity ?: ""}"
            findViewById<TextView>(R.id.ico_order_title).text = item.name
            findViewById<TextView>(R.id.ico_order_body).text = item.menuItemSelectionsWithPrice
            // The pattern always gives two decimals and at least one integer digit, so 5.5 shows
            // as "5.50" and a null total as "0.00".
            findViewById<TextView>(R.id.ico_order_price).text = DecimalFormat("##0.00").format(item.itemSumTotal ?: 0.0)

            val itemSpecialInstructions = item.specialInstructions
            // Visibility is set in both branches because a reused row would otherwise keep the
            // previous item's state.
            if (itemSpecialInstructions.isNullOrEmpty()) {
                findViewById<TextView>(R.id.ico_order_special_instructions).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.ico_order_special_instructions).apply {
                    visibility = View.VISIBLE
                    text = itemSpecialInstructions
                }
            }
        }

        // No click handler is attached when there is no listener.
        itemListener?.let {
            itemView.onClick {
                itemListener.onClick(itemView, position)
            }
        }
    }
}
