/*
 * Describes one curbside car by upper-case type and colour codes, and turns those codes into
 * display text and a colour resource looked up in VehicleTypes. The two selected flags are
 * selector state that the constructor does not set.
 */
package com.zalrofen.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.squareup.moshi.Json
import java.io.Serializable
import java.util.Locale

class Vehicle(
    /** "SEDAN" */
    @Json(name = "vehicle_type") var vehicleType: String = "",
    /** "RED" */
    var color: String = ""
) : Serializable {

    /** UI state of the vehicle selector */
    var isVehicleTypeSelected: Boolean = false
    var isColorSelected: Boolean = false

    val vehicleText: String? get() = vehicleType.label()
    val colorText: String? get() = color.label()
    /**
     * Null for a colour missing from the catalogue; colorValue upper-cases the code before the
     * lookup.
     */
    @get:ColorRes val vehicleColorValue: Int? get() = VehicleTypes.colorValue(color)
    /** no vehicle pictures in the catalogue */
    @get:DrawableRes val vehicleDrawable: Int? get() = null

    /** "Red Sedan" */
    fun getVehicleInfoText(): String? = listOfNotNull(colorText, vehicleText).joinToString(" ").ifEmpty { null }

    /**
     * A blank code gives null, so getVehicleInfoText leaves that word out; "HATCHBACK" becomes
     * "Hatchback".
     */
    private fun String.label(): String? =
        takeIf { it.isNotBlank() }?.lowercase(Locale.US)?.replaceFirstChar { it.titlecase(Locale.US) }
}
