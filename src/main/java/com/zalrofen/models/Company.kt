/*
 * A company with its address, single-location and delivery-only flags, and its restaurant
 * locations, none of them required.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

class Company : Serializable {
    var id: String? = null
    var name: String? = null
    var address: Address? = null
    @Json(name = "is_single_location") var isSingleLocation: Boolean = false
    @Json(name = "is_delivery_only") var isDeliveryOnly: Boolean = false
    var locations: ArrayList<Restaurant>? = null
}
