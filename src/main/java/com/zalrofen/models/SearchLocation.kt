package com.zalrofen.models

import com.google.android.gms.maps.model.LatLng

data class SearchLocation(
    val address: String? = null,
    val firstLine: String? = null,
    val secondLine: String? = null,
    val latLng: LatLng? = null,
    /** the device's location, shown as "current location" */
    val isCurrentLocation: Boolean = false,
    val isFromLocationService: Boolean = false,
    val isSaved: Boolean = false
)
