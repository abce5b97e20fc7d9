package com.zalrofen.services.extensions

import android.content.Context
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.cos

private const val METERS_PER_MILE = 1609.344
private const val EARTH_RADIUS_METERS = 6371009.0

fun Double.convertMilesToMeters(): Double = this * METERS_PER_MILE

@JvmName("milesToMeters")
fun convertMilesToMeters(miles: Double): Double = miles.convertMilesToMeters()

/** The box around a circle: its centre moved by the radius north, south, east and west. */
private fun boundsOf(center: LatLng, radiusMeters: Double): LatLngBounds {
    val dLat = Math.toDegrees(radiusMeters / EARTH_RADIUS_METERS)
    val dLng = dLat / cos(Math.toRadians(center.latitude))
    return LatLngBounds(
        LatLng(center.latitude - dLat, center.longitude - dLng),
        LatLng(center.latitude + dLat, center.longitude + dLng)
    )
}

fun CircleOptions.getLatLngBounds(): LatLngBounds? = center?.let { boundsOf(it, radius) }

fun getLatLngBounds(circle: Circle): LatLngBounds? = circle.center?.let { boundsOf(it, circle.radius) }

/** Moves the camera so that [latLng] shows above the bottom sheet that covers the map's lower part. */
fun GoogleMap.moveMapBy(context: Context, latLng: LatLng) {
    val point = projection.toScreenLocation(latLng)
    point.y += 100f.convertToDp(context).toInt()
    moveCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(point)))
}
