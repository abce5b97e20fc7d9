/*
 * Summary of one order as listed in history. The class is open so Order can add the full detail,
 * and it is Serializable like the models it holds.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

open class OrderHistory : Serializable {
    var id: String? = null
    /** "Submitted", "Accepted", "Completed", "Canceled" */
    var status: String? = null
    /** "pickup", "curbside", "delivery", "dine_in" */
    @Json(name = "fulfillment_method") var fulfillmentMethod: String? = null
    var restaurant: Restaurant? = null
    @Json(name = "items_list") var itemsList: List<OrderHistoryItem> = emptyList()
    /**
     * Flags from the server: whether this is an order-ahead order and whether it is still current.
     */
    @Json(name = "is_order_ahead") var isOrderAhead: Boolean = false
    @Json(name = "is_current_order") var isCurrentOrder: Boolean = false
    @Json(name = "fulfillment_times") var fulfillmentTimes: FulfillmentTimes? = null

    /** set on the client by OrderUtils */
    var shouldShowProgressBar: Boolean = false
    var shouldShowCalendarIcon: Boolean = false
}

/**
 * One order line in history, carrying only the item name.
 */
class OrderHistoryItem : Serializable {
    var name: String = ""
}

/** "yyyyMMddHHmm" */
class FulfillmentTimes : Serializable {
    /**
     * The times stay as raw strings; nothing here parses them.
     */
    @Json(name = "estimated_arrival") var estimatedArrival: String? = null
    @Json(name = "estimated_pickup") var estimatedPickup: String? = null
    @Json(name = "created_at") var createdAt: String? = null
}
