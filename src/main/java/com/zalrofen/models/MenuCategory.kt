/*
 * A menu category holding the server items, the menuItemUIs for display, a sort value and a
 * selection flag.
 */
package com.zalrofen.models

import java.io.Serializable

class MenuCategory : Serializable {
    var id: String? = null
    var name: String? = null
    var sort: Int = 0
    var items: List<MenuCategoryItem> = emptyList()
    var menuItemUIs: List<MenuItemUI> = emptyList()
    var isSelected: Boolean = false
}
