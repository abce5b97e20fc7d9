/*
 * Shows the distance from the user's stored current location to the restaurant in the distance
 * text view. The value is worked out on the background thread and written on the UI thread.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import android.location.Location
import android.widget.TextView
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Restaurant
import org.jetbrains.anko.AnkoAsyncContext

class RestaurantInfoFragmentUpdateRestaurantInfoClosure(val fragment: RestaurantInfoFragment, val restaurant: Restaurant): ((AnkoAsyncContext<RestaurantInfoFragment>) -> Unit) {
    override fun invoke(ctx: AnkoAsyncContext<RestaurantInfoFragment>) {
        // With no stored location, or one without coordinates, the text view is left as it is.
        MemoryStorage.currentLocation?.takeIf { it.latLng != null }?.let {
            // An android Location is built from the stored coordinates so it can be passed to
            // getDistanceFrom.
            val currentLocation = Location("Current Location")
            it.latLng?.let { latLng ->
                currentLocation.latitude = latLng.latitude
                currentLocation.longitude = latLng.longitude
            }

            fragment.requireActivity().runOnUiThread {
                // An address that fails isValidAddress shows the unavailable message instead of a
                // distance.
                fragment.requireView().findViewById<TextView>(R.id.restaurantinfo_distance).text = if(restaurant.address.isValidAddress()) {
                    String.format(fragment.getString(R.string.distance_miles_variable), restaurant.address.getDistanceFrom(currentLocation))
                } else { fragment.getString(R.string.address_unavailable) }
            }
        }
    }
}
