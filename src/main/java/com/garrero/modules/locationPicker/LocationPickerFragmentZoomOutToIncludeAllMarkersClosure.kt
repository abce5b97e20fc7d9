/*
 * Fits the map camera around all markers in markersList. It replaces fragment.builder with one
 * holding only marker positions, so bounds gathered from delivery zones are dropped, and all
 * builder and camera work runs on the UI thread.
 */
package com.garrero.modules.locationPicker

import com.garrero.R
import com.zalrofen.services.extensions.convertToDp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLngBounds
import org.jetbrains.anko.AnkoAsyncContext

class LocationPickerFragmentZoomOutToIncludeAllMarkersClosure(private val fragment: LocationPickerFragment) : Function1<AnkoAsyncContext<LocationPickerFragment>, Unit> {
    override fun invoke(it: AnkoAsyncContext<LocationPickerFragment>) {
        // The empty check matters: build() on a builder with no points throws.
        if (fragment.markersList.isNotEmpty()) {
            fragment.requireActivity().runOnUiThread {
                fragment.builder = LatLngBounds.Builder()

                for (marker in fragment.markersList) {
                    fragment.builder?.include(marker.position)
                }

                // The bounds fit a box of the map view's width and a third of its height, with
                // 40dp padding; a 1080×1800 view gives 1080×600.
                fragment.map?.animateCamera(CameraUpdateFactory.newLatLngBounds(fragment.builder?.build(),
                    fragment.view!!.findViewById<MapView>(R.id.locationpicker_mapview).width,
                    fragment.view!!.findViewById<MapView>(R.id.locationpicker_mapview).height  / 3,
                    40f.convertToDp(fragment.requireContext()).toInt()))
            }
        }
    }
}
