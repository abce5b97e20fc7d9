package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

class MenuModifierCategory : Serializable {
    var id: String? = null
    var name: String = ""
    @Json(name = "min_quantity") var minQuantity: Int = 0
    /** 0 = no limit */
    @Json(name = "max_quantity") var maxQuantity: Int = 0
    var modifiers: List<MenuItemCRbtn>? = null

    /** UI state of the item detail screen */
    var showError: Boolean = false
    var animate: Boolean = false
}
