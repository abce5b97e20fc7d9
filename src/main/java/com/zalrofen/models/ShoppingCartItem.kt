package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable
import java.util.Locale
import java.util.UUID

class ShoppingCartItem : Serializable {
    /** id of the chosen size (or of the item when it has one size) */
    var id: String? = null
    var name: String? = null
    var size: String? = null
    var quantity: Int? = null
    @Json(name = "special_instructions") var specialInstructions: String? = null
    @Json(name = "modifier_categories") var modifierCategories: MutableList<MenuItemCategory> = arrayListOf()
    @Json(name = "item_sum_total") var itemSumTotal: Double? = null
    /** same item with the same options */
    @Json(name = "client_id") var clientId: String? = null
    /** one line of the cart */
    @Json(name = "internal_uuid") var internalUuid: String? = null
    /** (category id, item id) in the menu */
    @Json(name = "menu_item_info") var menuItemInfo: Pair<String, String>? = null
    @Json(name = "menu_item_ui") var menuItemUI: MenuItemUI? = null

    /** "Large, Bacon (+$1.50)" */
    val menuItemSelectionsWithPrice: String? get() = selections(true)

    fun getMenuItemSelectionsWithoutPrice(): String? = selections(false)

    private fun selections(withPrice: Boolean): String? {
        val chosen = modifierCategories.flatMap { it.selections }.map { it.name to it.price }.ifEmpty {
            menuItemUI?.modifiers?.flatMap { it.second }?.filter { it.isChecked }?.map { it.name to it.price }.orEmpty()
        }
        return (listOf(size) + chosen.map { (name, price) ->
            if (withPrice && price != null && price > 0) String.format(Locale.US, "%s (+$%.2f)", name, price) else name
        }).filterNot { it.isNullOrBlank() }.joinToString(", ").ifEmpty { null }
    }

    fun generateUniqueId() {
        clientId = (listOf(id) + modifierCategories.flatMap { it.modifiers.orEmpty() }.sorted()).joinToString("|")
        internalUuid = UUID.randomUUID().toString()
    }
}

/** A modifier category chosen for a cart line. */
class MenuItemCategory : Serializable {
    var id: String? = null
    var name: String = ""
    /** the chosen modifier ids */
    var modifiers: ArrayList<String>? = null
    /** the chosen modifiers as priced by the server */
    var selections: List<ModifierSelection> = emptyList()
}

class ModifierSelection : Serializable {
    var id: String? = null
    var name: String? = null
    var price: Double? = null
}
