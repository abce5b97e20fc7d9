package com.zalrofen.models

import com.squareup.moshi.Json

class RestaurantMenu {
    var id: String? = null
    @Json(name = "menu_categories") var menuCategories: ArrayList<MenuCategory> = arrayListOf()
    var sortedMenuCategories: List<MenuCategory>? = null

    /** Fills each category's menuItemUIs and the sorted list of non-empty categories. */
    fun buildMenuItemsUI() {
        menuCategories.forEach { category ->
            category.menuItemUIs = category.items.map { item ->
                MenuItemUI(
                    id = item.id,
                    name = item.name,
                    description = item.description.orEmpty(),
                    price = item.price ?: item.sizes?.mapNotNull { it.price }?.minOrNull() ?: 0.0,
                    image = item.image,
                    // one size is the item itself (parentMenuCategoryItem); of several, the first starts chosen
                    sizeOptions = item.sizes.orEmpty().takeIf { it.size > 1 }?.onEachIndexed { i, size -> size.isChecked = i == 0 }.orEmpty(),
                    parentMenuCategoryItem = item,
                    modifiers = item.modifierCategories.orEmpty().map { modifierCategory ->
                        Pair(modifierCategory, modifierCategory.modifiers.orEmpty()
                            .mapTo(arrayListOf()) { MenuItemCRbtn(name = it.name, price = it.price, modifierId = it.id) })
                    }
                )
            }
        }
        sortedMenuCategories = menuCategories.filter { it.menuItemUIs.isNotEmpty() }.sortedBy { it.sort }
    }
}
