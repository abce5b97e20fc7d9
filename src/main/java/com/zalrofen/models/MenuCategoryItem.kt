package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

/** A menu item as the server sends it. */
class MenuCategoryItem : Serializable {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    /** price and size name of an item with a single size */
    var price: Double? = null
    var size: String? = null
    var image: MenuItemImage? = null
    var sizes: List<MenuItemCRbtn>? = null
    @Json(name = "modifier_categories") var modifierCategories: List<MenuModifierCategory>? = null
}
