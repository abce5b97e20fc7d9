package com.garrero.modules.menu.item

import com.garrero.R
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.ui.views.SideTextButton
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

// Computes the item price in the background and shows it on the add button
internal class UpdateMenuPriceTask(private val fragment: MenuItemDetailDialogFragment) : (AnkoAsyncContext<MenuItemDetailDialogFragment>) -> Boolean {
    override fun invoke(ctx: AnkoAsyncContext<MenuItemDetailDialogFragment>): Boolean {
        val price = fragment.getTotalPrice()
        return ctx.uiThread {
            it.view?.findViewById<SideTextButton>(R.id.menuitem_add)?.setRightText(price.convertToCurrency())
        }
    }
}
