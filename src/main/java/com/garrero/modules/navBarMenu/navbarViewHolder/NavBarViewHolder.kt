/*
 * Shows one string per navigation menu row: bind writes it into the row's TextView and, when a
 * listener exists, wires clicks on the row to it.
 */
package com.garrero.modules.navBarMenu.navbarViewHolder

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

class NavBarViewHolder(
    itemView: View,
    val listener: AdapterClickListener? = null,
    ) : BaseViewHolder<String>(itemView, listener) {

    companion object {
        const val layoutId = R.layout.item_nav_bar
    }

    override fun bind(item: String, position: Int) {
        itemView.findViewById<TextView>(R.id.inb_text).text = item

        // Without a listener no click handler is set here, so the row reports no taps through
        // bind.
        if (listener != null) {
            itemView?.setOnSafeClickListener {
                listener.onClick(itemView, position)
            }
        }
    }
}
