/*
 * Shows a plain string as a disclaimer row and hands it to setupViewMore with a two-line limit and
 * an underlined "View more" link. Tapping that link reports this row's position to the optional
 * adapter listener.
 */
package com.garrero.modules.menu

import android.view.View
import androidx.annotation.LayoutRes
import com.garrero.R
import com.zalrofen.services.extensions.TextViewLinks
import com.zalrofen.services.extensions.setupViewMore
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import kotlinx.android.synthetic.main.item_menu_category_disclaimer.view.*

class MenuItemDisclaimerViewHolder(
    itemView: View,
    private val listener: AdapterClickListener? = null
) : BaseViewHolder<String>(
    itemView,
    listener
) {

    companion object {
        @LayoutRes
        @JvmField
        val layoutId = R.layout.item_menu_category_disclaimer
    }

    override fun bind(item: String, position: Int) {
        itemView.imcd_disclaimer.text = item

        itemView.imcd_disclaimer.setupViewMore(
            maxLines = 2,
            viewMoreText = "... View more",
            viewMore = TextViewLinks(
                text = "View more",
                underline = true
            ) {
                // If the listener is null, the tap does nothing. The position is captured when
                // bind runs, so a tap reports the position from the latest bind.
                listener?.onClick(itemView, position)
            }
        )
    }
}
