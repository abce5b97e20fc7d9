/*
 * Background step run when the restaurant-info map is ready; it turns the restaurant's delivery
 * zones, or else its address, into map overlays. For delivery-only companies, each polygon and
 * radius zone becomes map options built off the UI thread. One shared bounds builder and point
 * counter gather every plotted coordinate. Each overlay, and then the final bounds step, is posted
 * through uiThread; otherwise a marker for a valid address is posted instead.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import android.graphics.Color
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.extensions.convertMilesToMeters
import com.zalrofen.services.extensions.getLatLngBounds
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RestaurantInfoFragmentOnMapReadyClosure2(val fragment: RestaurantInfoFragment):((AnkoAsyncContext<RestaurantInfoFragment>)->Unit) {
    override fun invoke(ctx: AnkoAsyncContext<RestaurantInfoFragment>) {
        // Without a restaurant there is nothing to draw, so the step ends before touching the map.
        val restaurant = fragment.retrieveRestaurant() ?: return

        if (MemoryStorage.company?.isDeliveryOnly == true) {
            // If delivery only, plot all delivery zone data on the map
            val boundsBuilder = LatLngBounds.builder()
            // Counts each coordinate put into boundsBuilder; LatLngBounds.Builder.build() throws
            // IllegalStateException when nothing was included, so 0 marks that case. Example: a
            // polygon with four usable points plus one radius zone gives 4 + 2 = 6.
            val latLngCount = AtomicReference<Int?>(0)
            for (zone in restaurant.deliveryZoneArray) {
                when (zone.type) {
                    "polygon" ->
                        zone.points?.let { points ->
                            val polygon = PolygonOptions()
                                    .fillColor(Color.parseColor("#" + Integer.toHexString(fragment.resources.getColor(R.color.BA4, null)).replace("ff", "40")))
                                    .strokeColor(fragment.resources.getColor(R.color.BA6, null))
                                    .strokeWidth(2f)
                            // Each point is a list read as [latitude, longitude]; one with fewer
                            // than two entries is skipped, neither added to the shape nor counted.
                            for (point in points) {
                                point.firstOrNull()?.let { lat ->
                                    point.elementAtOrNull(1)?.let { lng ->
                                        val latLng = LatLng(lat, lng)
                                        polygon.add(latLng)
                                        boundsBuilder.include(latLng)
                                        latLngCount.set((latLngCount.get() ?: 0) + 1)
                                    }
                                }
                            }
                            // The posted lambda gets the same builder and counter that later zones
                            // in this loop keep adding to.
                            ctx.uiThread(RestaurantInfoFragmentOnMapReadySpecialInlinedLetLambda2x8(polygon, points, boundsBuilder, latLngCount, restaurant, this, ctx))
                        }
                    "radius" ->
                        zone.radius?.let { radius ->
                            val circleOptions = CircleOptions()
                            // A radius zone needs the restaurant's coordinates as its centre;
                            // without them the zone is dropped without drawing anything.
                            restaurant.address.latLng?.let { circleCenter ->
                                circleOptions.center(circleCenter)
                                    .radius(convertMilesToMeters(radius))
                                    .fillColor(Color.parseColor("#" + Integer.toHexString(fragment.resources.getColor(R.color.BA4, null)).replace("ff", "40")))
                                    .strokeColor(fragment.resources.getColor(R.color.BA6, null))
                                    .strokeWidth(2f)
                                // Only the circle's northeast and southwest corners enter the
                                // bounds, adding 2 to the count.
                                circleOptions.getLatLngBounds()?.apply {
                                    boundsBuilder.include(northeast).also { latLngCount.set((latLngCount.get() ?: 0) + 1) }
                                    boundsBuilder.include(southwest).also { latLngCount.set((latLngCount.get() ?: 0) + 1) }
                                }
                                ctx.uiThread {
                                    // Runs on the UI thread; nothing is drawn if the map is still
                                    // null at that point.
                                    fragment.map?.addCircle(circleOptions)
                                }
                            }
                        }
                    "zipcode" -> { }
                    else -> { }
                }
            }
            // Posted after every zone has been read, so it receives the final count and bounds;
            // zipcode and unknown zone types add nothing to either.
            ctx.uiThread(RestaurantInfoFragmentOnMapReadySpecialInlinedLetLambda2x10(latLngCount, boundsBuilder, restaurant, this, ctx))
        } else if (restaurant.address?.isValidAddress() == true) {
            // The marker is made on the background thread and only handed over to the UI-thread
            // step.
            val marker = fragment.markerFactory.getRoundMarker(fragment.requireContext(), R.drawable.v_marker_default)
            ctx.uiThread(RestaurantInfoFragmentOnMapReadySpecialInlinedLetLambda2x11(marker, restaurant.address, this, ctx))
        }
    }
}
