/*
 * Fills a list row with one saved Address: the formatted delivery address becomes the title and
 * the delivery instructions become the body, which is hidden when null or empty. When a listener
 * is given, taps report the row's position.
 */
package com.garrero.modules.navBarMenu.savedAddresses

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.models.Address
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

class SavedAddressViewHolder(itemView: View, val itemListener: AdapterClickListener?) :
    BaseViewHolder<Address>(itemView, itemListener) {

    companion object {
        @JvmField
        val layoutId = R.layout.item_saved_address_location
    }

    override fun bind(item: Address, position: Int) {
        itemView.findViewById<TextView>(R.id.isal_title).text = item.deliveryAddressFormat

        itemView.findViewById<TextView>(R.id.isal_body).apply {
            text = item.deliveryInstructions
            // Instructions are only shown when present and non-empty
            visibility = if (item.deliveryInstructions?.isEmpty()?.not() == true) View.VISIBLE else View.GONE
        }

        // With no listener, no click handler is attached.
        itemListener?.let { listener ->
            with(itemView) {
                // adapterPosition is read when the tap happens, so a row that has moved reports
                // its current position.
                setOnSafeClickListener { listener.onClick(itemView, adapterPosition) }
            }
        }
    }
}
