package com.zalrofen.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.squareup.moshi.Json
import java.io.Serializable

class Vehicle(
    @Json(name = "vehicle_type") var vehicleType: String = "",
    var color: String = ""
) : Serializable {
    /** catalogue entries (VehicleTypes): label, picture and swatch */
    var vehicleText: String? = null
    @DrawableRes var vehicleDrawable: Int? = null
    @ColorRes var vehicleColorValue: Int? = null
    var colorText: String? = null

    /** UI state of the vehicle selector */
    var isVehicleTypeSelected: Boolean = false
    var isColorSelected: Boolean = false

    /** "Red Sedan" */
    fun getVehicleInfoText(): String? =
        listOf(color, vehicleType).filter { it.isNotBlank() }
            .joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.titlecase() } }.ifEmpty { null }
}
