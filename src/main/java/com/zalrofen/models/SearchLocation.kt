package com.zalrofen.models

import com.google.android.gms.maps.model.LatLng

/**
 * "12 Main St, Springfield, IL" gives "12 Main St" and "Springfield, IL"; "Springfield" gives
 * "Springfield" for both.
 */
data class SearchLocation(
    val address: String? = null,
    /** the address's first part (street), and the rest or, for a one-part address, the whole */
    val firstLine: String? = address?.substringBefore(", "),
    val secondLine: String? = address?.substringAfter(", ", address),
    val latLng: LatLng? = null,
    /** the device's location, shown as "current location" */
    val isCurrentLocation: Boolean = false,
    val isSaved: Boolean = false
)
