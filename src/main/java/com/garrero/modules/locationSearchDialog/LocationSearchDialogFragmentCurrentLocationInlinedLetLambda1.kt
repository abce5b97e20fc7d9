/*
 * Runnable that, when run, replaces the fragment adapter's current location with a SearchLocation
 * built from the given address and marked as the current location.
 */
package com.garrero.modules.locationSearchDialog

import com.zalrofen.models.Address
import com.zalrofen.models.SearchLocation
import com.google.android.gms.maps.model.LatLng

class LocationSearchDialogFragmentCurrentLocationInlinedLetLambda1(private val address: Address, private val fragment: LocationSearchDialogFragment) : Runnable {

    override fun run() {
        fragment.adapter.currentLocation = SearchLocation(
            address = address.streetAddress1,
            isCurrentLocation = true,
            latLng = LatLng(address.latitude ?: 0.0, address.longitude ?: 0.0)
        )
    }
}
