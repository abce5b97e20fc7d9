package com.zalrofen.models

import com.squareup.moshi.Json
import com.zalrofen.services.utils.RestaurantUtils
import java.io.Serializable

class OrderAhead : Serializable {
    @Json(name = "pickup") var isPickupAheadAvailable: Boolean = false
    @Json(name = "delivery") var isDeliveryAheadAvailable: Boolean = false
    @Json(name = "curbside") var isCurbsideAheadAvailable: Boolean = false
    /** minutes */
    @Json(name = "min_lead_time") var minLeadTime: Int = 0
    @Json(name = "max_days") var maxDays: Int = 0

    /** set by its Restaurant, whose hours and time zone it reads */
    @Transient
    var restaurant: Restaurant? = null

    /** Today and the next `maxDays` days that still have a slot for the fulfilment type. */
    fun getAvailableDaysWithTimeRange(fulfillmentType: String): List<Day> =
        restaurant?.let { RestaurantUtils.getTimePickerDates(it, fulfillmentType) } ?: emptyList()
}
