/*
 * Positions the map camera for the restaurant, then starts and resumes the map view. If the shared
 * counter shows that any points went into the bounds builder, the camera fits those bounds.
 * Otherwise it centres on the restaurant's address coordinates.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import com.garrero.R
import com.zalrofen.models.Restaurant
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLngBounds
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.anko.AnkoAsyncContext

internal class RestaurantInfoFragmentOnMapReadySpecialInlinedLetLambda2x10(
        private val builderPointCounter: AtomicReference<Int?>,
        private val builder: LatLngBounds.Builder,
        private val restaurant: Restaurant,
        val owner: RestaurantInfoFragmentOnMapReadyClosure2,
        val doAsyncContext: AnkoAsyncContext<RestaurantInfoFragment>
) : ((RestaurantInfoFragment) -> Unit) {
    override fun invoke(it: RestaurantInfoFragment) {
        // A null counter is treated as zero. LatLngBounds.Builder.build() throws when no points
        // were included, so the bounds path runs only when the count is above zero.
        if ((builderPointCounter.get() ?: 0) > 0) {
            // 15 here is padding in pixels around the bounds, not a zoom level.
            owner.fragment.map?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15))
        } else {
            // With no counted points and no address coordinates, the camera is left where it was.
            restaurant.address.latLng?.let { latLng ->
                owner.fragment.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
            }
        }

        owner.fragment.requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onStart()
        owner.fragment.requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onResume()
    }
}
