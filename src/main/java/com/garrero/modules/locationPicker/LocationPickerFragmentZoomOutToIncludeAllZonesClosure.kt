/*
 * Zooms the fragment's map to fit the bounds in its builder, as the body of an Anko background
 * task that moves to the UI thread for the camera call.
 */
package com.garrero.modules.locationPicker

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import org.jetbrains.anko.AnkoAsyncContext

class LocationPickerFragmentZoomOutToIncludeAllZonesClosure(private val fragment: LocationPickerFragment) : Function1<AnkoAsyncContext<LocationPickerFragment>, Unit> {
    override fun invoke(it: AnkoAsyncContext<LocationPickerFragment>) {
        // Does nothing when there are no delivery zones or no builder.
        if (fragment.deliveryZonesList.isNotEmpty()) {
            fragment.builder?.let { builder ->
                fragment.requireActivity().runOnUiThread {
                    // Zero padding; skipped if the map is null.
                    fragment.map?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0))
                }
            }
        }
    }
}
