/*
 * The customer's chosen time, fulfilment type, address and curbside details; as a data class, its
 * equality and copy cover all four.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import org.threeten.bp.LocalDateTime
import java.io.Serializable

data class OrderOptions(
    /** null = ASAP */
    @Json(name = "selected_time") var selectedTime: LocalDateTime? = null,
    /** "pickup", "curbside", "delivery" */
    @Json(name = "selected_delivery_type") var selectedDeliveryType: String = "pickup",
    @Json(name = "selected_address") var selectedAddress: Address? = null,
    var curbside: Curbside? = null
) : Serializable
