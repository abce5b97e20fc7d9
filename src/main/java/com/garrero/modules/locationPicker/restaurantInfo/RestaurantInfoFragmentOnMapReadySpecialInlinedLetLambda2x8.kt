/*
 * Draws the already-configured polygon on the fragment's map when invoked. If the map is null,
 * nothing happens.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import com.zalrofen.models.Restaurant
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.anko.AnkoAsyncContext

internal class RestaurantInfoFragmentOnMapReadySpecialInlinedLetLambda2x8(
        private val polygonOption: PolygonOptions,
        private val points: List<*>,
        private val builder: LatLngBounds.Builder,
        private val builderPointCounter: AtomicReference<Int?>,
        private val restaurant: Restaurant,
        val owner: RestaurantInfoFragmentOnMapReadyClosure2,
        val doAsyncContext: AnkoAsyncContext<RestaurantInfoFragment>
) : ((RestaurantInfoFragment) -> Unit) {
    override fun invoke(it: RestaurantInfoFragment) {
        // Every shape setting comes from polygonOption as passed in. The returned Polygon is not
        // kept, so nothing here can later change or remove it.
        owner.fragment.map?.addPolygon(polygonOption)
    }
}
