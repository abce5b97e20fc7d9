package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

/** A size (radio) or modifier (checkbox) option of a menu item. */
class MenuItemCRbtn(
    var id: String? = null,
    var name: String? = null,
    var price: Double? = null,
    @Json(name = "modifier_id") var modifierId: String? = null
) : Serializable {
    var isChecked: Boolean = false
}
