package com.garrero.modules.menu.item

import com.garrero.utils.analytics.Analytics
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import org.jetbrains.anko.AnkoAsyncContext

// Reports the item added to the bag; price and category are read while the dialog is still shown
internal class AddToBagTask(private val item: ShoppingCartItem, fragment: MenuItemDetailDialogFragment) : (AnkoAsyncContext<ShoppingCart>) -> Unit {
    private val totalPrice = fragment.getTotalPrice()
    private val categoryName = MemoryStorage.restaurantMenu?.sortedMenuCategories?.find { category ->
        category.menuItemUIs.any { it.id == fragment.menuItemUI?.id }
    }?.name ?: ""

    override fun invoke(ctx: AnkoAsyncContext<ShoppingCart>) {
        Analytics.addMenuItemsToBag(categoryName, item, totalPrice)
    }
}
