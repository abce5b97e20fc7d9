/*
 * Shows one marker at the given address with a custom info window that displays the app name. It
 * then centres the map on the marker and starts the map view. The adapter is installed before the
 * marker is added, so showInfoWindow already uses the custom layout.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import android.view.View
import android.widget.TextView
import com.garrero.R
import com.zalrofen.models.Address
import com.zalrofen.services.extensions.moveMapBy
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.jetbrains.anko.AnkoAsyncContext

internal class RestaurantInfoFragmentOnMapReadySpecialInlinedLetLambda2x11(
        private val markerBitmap: BitmapDescriptor,
        private val address: Address,
        val owner: RestaurantInfoFragmentOnMapReadyClosure2,
        val doAsyncContext: AnkoAsyncContext<RestaurantInfoFragment>
) : ((RestaurantInfoFragment) -> Unit) {
    override fun invoke(it: RestaurantInfoFragment) {
        owner.fragment.map?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            // Returning a full view here replaces the default window frame, so getInfoContents is
            // not consulted.
            override fun getInfoWindow(marker: Marker?): View? {
                val view = owner.fragment.layoutInflater.inflate(R.layout.item_map_marker_infowindow, null)
                view.findViewById<TextView>(R.id.immiw_text).text = marker?.title ?: ""
                return view
            }

            override fun getInfoContents(marker: Marker?): View? {
                return null
            }
        })
        // address.latLng must be non-null, or the call throws before any marker exists. An anchor
        // of 0.5, -0.25 centres the window horizontally and raises it a quarter of the icon's
        // height above the icon's top.
        owner.fragment.map?.addMarker(MarkerOptions()
                .position(address.latLng!!)
                .icon(markerBitmap)
                .infoWindowAnchor(0.5f, -0.25f))
                ?.let { marker ->
                    marker.title = owner.fragment.getString(R.string.app_name)
                    marker.showInfoWindow()

                    // The camera zooms to level 15 on the marker first, so moveMapBy then works
                    // from an already-centred view.
                    owner.fragment.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 15f))
                    owner.fragment.map?.moveMapBy(owner.fragment.requireContext(), marker.position)

                    // These lifecycle calls run only when the map exists and a marker was added.
                    owner.fragment.requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onStart()
                    owner.fragment.requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onResume()
                }
    }
}
