/*
 * Draws each delivery zone of the stored company's locations on the fragment's map, as a circle
 * for "radius" zones and a polygon for "polygon" zones, and widens fragment.builder to cover them.
 * It runs as an Anko async block: shape options and bounds are built on the background thread,
 * while each shape is added to the map and to deliveryZonesList on the UI thread. Zones of other
 * types, or lacking a radius or points, draw nothing.
 */
package com.garrero.modules.locationPicker

import android.graphics.Color
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.extensions.convertMilesToMeters
import com.zalrofen.services.extensions.getLatLngBounds
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import okhttp3.internal.toHexString
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LocationPickerFragmentGenerateDeliveryZoneListClosure(private val fragment: LocationPickerFragment) : Function1<AnkoAsyncContext<LocationPickerFragment>, Unit> {
    override fun invoke(it: AnkoAsyncContext<LocationPickerFragment>) {
        // A fresh builder and an emptied list mean each run covers only the current zones; the
        // clear happens here, before any queued UI-thread add.
        fragment.builder = LatLngBounds.Builder()
        fragment.deliveryZonesList.clear()
        MemoryStorage.company?.locations?.forEach { restaurant ->
            restaurant.deliveryZoneArray.forEach { deliveryZone ->
                when(deliveryZone.type) {
                    "radius" -> if (deliveryZone.radius != null) {
                        // Returns from the inner zone loop, so a location with no coordinates
                        // skips this zone while the rest still run.
                        val latLng = restaurant.address.latLng ?: return@forEach
                        // The fill is the BA4 color in hex with every "ff" replaced by "40"; the
                        // radius is given in miles and converted to meters.
                        val circleOptions = CircleOptions()
                            .center(latLng)
                            .radius(deliveryZone.radius!!.convertMilesToMeters())
                            .fillColor(Color.parseColor("#${fragment.resources.getColor(R.color.BA4, null).toHexString().replace("ff", "40")}"))
                            .strokeColor(fragment.resources.getColor(R.color.BA6, null))
                            .strokeWidth(2f)
                            .clickable(true)

                        // Both corners of the circle's bounds go into the builder, so the camera
                        // can frame the whole circle and not just its center.
                        circleOptions.getLatLngBounds()?.let { bounds ->
                            fragment.builder?.include(bounds.northeast)
                            fragment.builder?.include(bounds.southwest)
                        }

                        // Map shapes are created on the UI thread; the tag keeps the restaurant id
                        // on the shape.
                        it.uiThread {
                            fragment.map?.addCircle(circleOptions)?.apply {
                                tag = restaurant.id
                            }?.let { circle -> fragment.deliveryZonesList.add(circle) }
                        }
                    }
                    "polygon" -> if (deliveryZone.points != null) {
                        val polygonOptions = PolygonOptions()
                            .fillColor(Color.parseColor("#${fragment.resources.getColor(R.color.BA4, null).toHexString().replace("ff", "40")}"))
                            .strokeColor(fragment.resources.getColor(R.color.BA6, null))
                            .strokeWidth(2f)
                            .clickable(true)

                        deliveryZone.points?.forEach { point ->
                            val latitude = point.firstOrNull() ?: return@forEach
                            val longitude = point.getOrNull(1) ?: return@forEach
                            LatLng(latitude, longitude).also {
                                polygonOptions.add(it)
                                fragment.builder?.include(it)
                            }
                        }

                        it.uiThread {
                            fragment.map?.addPolygon(polygonOptions)?.apply {
                                tag = restaurant.id
                            }?.let { polygon -> fragment.deliveryZonesList.add(polygon) }
                        }
                    }
                }
            }
        }
    }
}
