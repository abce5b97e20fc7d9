package com.zalrofen.models

import com.zalrofen.R

/** Catalogue of the vehicle types and colours offered for curbside pickup. */
object VehicleTypes {

    private val types = listOf("SEDAN", "SUV", "TRUCK", "VAN", "COUPE", "HATCHBACK")

    private val colors = linkedMapOf(
        "WHITE" to R.color.curbside_white,
        "BLACK" to android.R.color.black,
        "SILVER" to android.R.color.darker_gray,
        "RED" to android.R.color.holo_red_dark,
        "BLUE" to android.R.color.holo_blue_dark,
        "GREEN" to android.R.color.holo_green_dark
    )

    /** fresh entries on every call: the selector marks them selected */
    val carList: ArrayList<Vehicle> get() = types.mapTo(arrayListOf()) { Vehicle(vehicleType = it) }
    val colorList: ArrayList<Vehicle> get() = colors.keys.mapTo(arrayListOf()) { Vehicle(color = it) }

    fun colorValue(color: String): Int? = colors[color.uppercase()]
}
