package com.zalrofen.models

import com.squareup.moshi.Json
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
    fun getAvailableDaysWithTimeRange(fulfillmentType: String): List<Day> {
        val restaurant = restaurant ?: return emptyList()
        val hours = restaurant.fulfillment?.forType(fulfillmentType)?.hours ?: return emptyList()
        val now = restaurant.now()
        return (0..maxDays).mapNotNull { offset ->
            val date = now.toLocalDate().plusDays(offset.toLong())
            hours.firstOrNull { it.dow.equals(date.dayOfWeek.name, ignoreCase = true) }
                ?.let { Day(date, it.ranges, now) }
                ?.takeIf { it.getSlots(minLeadTime).isNotEmpty() }
        }
    }
}
