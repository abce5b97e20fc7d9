/*
 * Serializable address model whose formatting properties join only non-blank parts and return null
 * instead of an empty string.
 */
package com.zalrofen.models

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.Json
import java.io.Serializable

data class Address(
    var id: String? = null,
    @Json(name = "street_address1") var streetAddress1: String? = null,
    @Json(name = "street_address2") var streetAddress2: String? = null,
    var city: String? = null,
    var state: String? = null,
    var zip: String? = null,
    var country: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    @Json(name = "delivery_instructions") var deliveryInstructions: String? = null,
    @Json(name = "is_google_place") var isGooglePlace: Boolean = false,
    var meta: Meta? = null
) : Serializable {

    @Transient
    var serverResponse: Int? = null

    /**
     * Needs both coordinates; isValidAddress and getDistanceFrom depend on it.
     */
    val latLng: LatLng?
        get() = if (latitude != null && longitude != null) LatLng(latitude!!, longitude!!) else null

    /** "street, apt" */
    val street1Street2: String?
        get() = listOf(streetAddress1, streetAddress2).filterNot { it.isNullOrBlank() }.joinToString(", ").ifEmpty { null }

    /** "city, state zip" */
    val pickupLine2: String?
        get() = listOf(city, listOf(state, zip).filterNot { it.isNullOrBlank() }.joinToString(" "))
            .filterNot { it.isNullOrBlank() }.joinToString(", ").ifEmpty { null }

    val deliveryLine1: String? get() = street1Street2
    val deliveryLine2: String? get() = pickupLine2

    /** One line: "street, apt, city, state zip" */
    val deliveryAddressFormat: String?
        get() = listOf(street1Street2, pickupLine2).filterNotNull().joinToString(", ").ifEmpty { null }

    /**
     * Same as deliveryAddressFormat. Street "1 Main St", a blank apt, city "Austin", state "TX"
     * and a null zip give "1 Main St, Austin, TX"; if all parts are blank the result is null.
     */
    val savedAddressFormat: String? get() = deliveryAddressFormat

    /** Two lines: street, then city/state/zip */
    val restaurantDetailAddress: String?
        get() = listOf(streetAddress1, pickupLine2).filterNot { it.isNullOrBlank() }.joinToString("\n").ifEmpty { null }

    /**
     * Only the coordinates count; street and city are not checked.
     */
    fun isValidAddress(): Boolean = latLng != null

    /** Distance in miles, null without coordinates. */
    fun getDistanceFrom(location: Location): Number? = latLng?.let {
        val result = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, it.latitude, it.longitude, result)
        // distanceBetween writes metres into result[0], and dividing by 1609.344 metres per mile
        // turns 3218.688 into 2.0.
        result[0] / 1609.344
    }
}
