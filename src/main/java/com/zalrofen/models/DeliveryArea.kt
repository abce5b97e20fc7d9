package com.zalrofen.models

import com.squareup.moshi.Json

class DeliveryArea {
    @Json(name = "restaurant_id") var restaurantId: String? = null
    /** Empty: the address is outside every delivery zone. */
    @Json(name = "delivery_ranges") var deliveryRanges: List<Any> = emptyList()
}
