package com.zalrofen.models

import java.io.Serializable

/** A menu item ready for the screens, built by RestaurantMenu.buildMenuItemsUI(). */
class MenuItemUI(
    val id: String? = null,
    val name: String? = null,
    val description: String = "",
    val price: Double = 0.0,
    val image: MenuItemImage? = null,
    val sizeOptions: List<MenuItemCRbtn> = emptyList(),
    val parentMenuCategoryItem: MenuCategoryItem? = null,
    val modifiers: List<Pair<MenuModifierCategory, ArrayList<MenuItemCRbtn>>> = emptyList()
) : Serializable
