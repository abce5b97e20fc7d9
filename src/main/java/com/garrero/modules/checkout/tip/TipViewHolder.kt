/*
 * Renders one tip option in a list row with its label, currency-formatted amount and a checked
 * indicator, and forwards row taps to an optional adapter listener.
 */
package com.garrero.modules.checkout.tip

import android.view.View
import com.garrero.R
import com.zalrofen.models.TipButton
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import kotlinx.android.synthetic.main.item_tip.view.*

class TipViewHolder (
    itemView: View,
    val itemListener: AdapterClickListener?
): BaseViewHolder<TipButton>(itemView, itemListener) {

    companion object {
        @JvmField
        val layoutId: Int = R.layout.item_tip
    }

    override fun bind(item: TipButton, position: Int) {
        // Rows flagged isOther show the fixed label Other instead of the percentage, but the
        // amount line is still filled from amount.
        itemView.it_percentage.text = if (item.isOther) "Other" else item.percentage
        itemView.it_amount.text = item.amount.convertToCurrency()

        if (item.isChecked) {
            itemView.it_percentage.setTextColor(itemView.context.getColor(R.color.BA5))
            itemView.it_amount.setTextColor(itemView.context.getColor(R.color.BA5))
            // Setting scaleX to 0 before animating it to 1 makes the indicator grow sideways over
            // 100 ms on every bind of a checked row, rebinds included.
            itemView.it_checked_view.scaleX = 0f
            itemView.it_checked_view.visibility = View.VISIBLE
            itemView.it_checked_view.animate().scaleX(1f).setDuration(100)
        } else {
            itemView.it_percentage.setTextColor(itemView.context.getColor(R.color.PE8))
            itemView.it_amount.setTextColor(itemView.context.getColor(R.color.PE6))
            itemView.it_checked_view.visibility = View.INVISIBLE
        }
        // The tap handler is attached only when a listener exists, and it passes the position
        // captured at this bind.
        itemListener?.let {
            itemView.setOnSafeClickListener {
                itemListener?.onClick(itemView, position)
            }
        }
    }
}
