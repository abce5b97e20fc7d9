/*
 * Restaurant model whose getters link child objects back to it. Each read of fulfillment points
 * every displayHours Hour at this Restaurant, and each read of orderAhead points it here too. This
 * lets Hour read the restaurant's clock and lets OrderAhead reach its restaurant. Equality and
 * hashing use the id alone.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import java.io.Serializable

class Restaurant : Serializable {
    var id: String? = null
    /** brand name */
    var name: String? = null
    /** name of this location */
    @Json(name = "locale_name") var localeName: String? = null
    var phone: String? = null
    var cuisines: List<String>? = null
    /**
     * now() uses this zone; a null or unknown zone id falls back to the device's default zone.
     */
    @Json(name = "time_zone") var timeZone: String? = null
    @Json(name = "is_delivery_only") var isDeliveryOnly: Boolean? = null
    var address: Address = Address()
    @Json(name = "display_properties") var displayProperties: DisplayProperties = DisplayProperties()
    /**
     * The link is made when the property is read, not during deserialization, and only
     * displayHours are linked, not hours.
     */
    var fulfillment: Fulfilment? = null
        get() = field?.also { f -> listOfNotNull(f.pickup, f.delivery, f.curbside).forEach { d -> d.displayHours?.forEach { it.restaurant = this } } }
    @Json(name = "order_ahead") var orderAhead: OrderAhead = OrderAhead()
        get() = field.also { it.restaurant = this }
    @Json(name = "delivery_zones") var deliveryZoneArray: List<DeliveryZone> = emptyList()

    /** computed on the client after every fetch (RestaurantUtils) */
    var state: RestaurantState = RestaurantState()
    var fulfilmentText: String? = null

    /** The restaurant's local time. */
    fun now(): LocalDateTime =
        LocalDateTime.now(timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault())

    /**
     * Two restaurants with the same id are equal even if their other fields differ, and two with
     * null ids are equal.
     */
    override fun equals(other: Any?) = other is Restaurant && other.id == id

    /**
     * A null id hashes to 0, which stays consistent with equals.
     */
    override fun hashCode() = id.hashCode()
}

/**
 * The defaults describe an unavailable restaurant with no fulfilment types.
 */
class RestaurantState(
    val isAvailable: Boolean = false,
    /** "pickup", "curbside", "delivery" */
    val availability: List<String> = emptyList(),
    val asapAvailability: List<String> = emptyList(),
    val orderAheadAvailability: List<String> = emptyList()
) : Serializable

class DisplayProperties : Serializable {
    @Json(name = "menu_disclaimer") var menuDisclaimer: String = ""
    @Json(name = "enable_special_instructions") var enableSpecialInstructions: Boolean = false
    @Json(name = "special_instruction_text") var specialInstructionText: String? = null
}

class DeliveryZone : Serializable {
    /** "radius", "polygon" or "zipcode" */
    var type: String? = null
    /** miles */
    var radius: Double? = null
    /** [latitude, longitude] pairs */
    var points: List<List<Double>>? = null
}
