package com.garrero.modules.menu.category

import android.view.View
import android.widget.TextView

import com.garrero.R
import com.garrero.application.MyApplication
import com.zalrofen.models.MenuCategory
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder

/**
 * Shows one MenuCategory row; the same listener goes to BaseViewHolder and is used by bind to
 * report clicks.
 */
class MenuCategoryItemViewHolder(itemView: View, val itemListener: AdapterClickListener?) : BaseViewHolder<MenuCategory>(itemView,itemListener) {

    companion object{
        @JvmField
        val layoutId = R.layout.item_menu_category
    }

    override fun bind(item: MenuCategory, position: Int) {
        itemView.findViewById<TextView>(R.id.imc_title).text = item.name
        // Selected categories use the BA6 colour and all others the default text colour, both read
        // through the application context.
        itemView.findViewById<TextView>(R.id.imc_title).setTextColor(
            if (item.isSelected)
                MyApplication.appContext.getColor(R.color.BA6)
            else
                MyApplication.appContext.getColor(R.color.default_text_color)
        )
        // An empty category shows "-" rather than 0; a category with three items shows "3".
        itemView.findViewById<TextView>(R.id.imc_amount).text = if(item.items.isEmpty()) "-" else item.items.size.toString()
        // When the listener is null, bind attaches no click handler.
        itemListener?.let {
            itemView.setOnSafeClickListener {
                // Reports the row's root view and the position captured when bind ran.
                itemListener.onClick(itemView,position)
            }
        }
    }


}
