/*
 * Fills one checkout price row from a Triple of strings: the first part is the title and the
 * second is the price text. The untyped bind forwards to the typed bind. A title equal to the
 * localized promo string gets an info icon and the bs_primary color; any other title is drawn in
 * PE6.
 */
package com.garrero.modules.checkout.price

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.services.extensions.addIconAfterWord
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

class CheckoutPriceCellViewHolder(
    itemView: View,
    val itemListener: AdapterClickListener?
) : BaseViewHolder<Any>(itemView, itemListener) {

    companion object {
        val layoutId: Int = R.layout.item_checkout_price_cell
    }

    override fun bind(item: Any, position: Int) {
        // Only the Triple type is checked here, because element types are erased; a Triple holding
        // non-String parts fails later, where a part is read as a String.
        bind(item as Triple<String, String, String>, position)
    }

    fun bind(item: Triple<String, String, String>, position: Int) {
        val title = item.first
        // The match is on exact text against the current locale's promo string, so a promo row is
        // recognized only while its title equals that resource.
        if (title == itemView.context.getString(R.string.promo)) {
            itemView.findViewById<TextView>(R.id.icpc_title).text = title
            // If the drawable cannot be loaded, the title stays plain text but still takes the
            // primary color.
            itemView.context.getDrawable(R.drawable.v_info)?.let { icon ->
                itemView.findViewById<TextView>(R.id.icpc_title).addIconAfterWord(Triple(title, icon, itemView.context.getColor(R.color.BA5)))
            }
            itemView.findViewById<TextView>(R.id.icpc_title).setTextColor(itemView.context.getColor(R.color.bs_primary))
        } else {
            itemView.findViewById<TextView>(R.id.icpc_title).text = item.first
            itemView.findViewById<TextView>(R.id.icpc_title).setTextColor(itemView.context.getColor(R.color.PE6))
        }

        itemView.findViewById<TextView>(R.id.icpc_price).text = item.second

        // The click passes the position captured at this bind, so it reports the position from the
        // holder's most recent bind.
        if (itemListener != null) {
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    itemListener.onClick(itemView, position)
                }

            })
        }
    }

}
