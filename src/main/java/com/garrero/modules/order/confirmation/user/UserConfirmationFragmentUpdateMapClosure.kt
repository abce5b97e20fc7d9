/*
 * Shows the order's restaurant on the fragment's map from an Anko async task: for delivery-only
 * companies it only centers the camera, otherwise it builds a round marker, adds it with an info
 * window, then centers. The marker icon is built on the calling thread, while every map call is
 * posted to the UI thread.
 */
package com.garrero.modules.order.confirmation.user

import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Order
import com.zalrofen.services.extensions.moveMapBy
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.MarkerOptions

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UserConfirmationFragmentUpdateMapClosure(
    private val fragment: UserConfirmationFragment,
    private val order: Order
) : Function1<AnkoAsyncContext<UserConfirmationFragment>, Unit> {

    override fun invoke(ankoAsyncContext: AnkoAsyncContext<UserConfirmationFragment>) {
        // Nothing happens when the order lacks a restaurant, address or coordinates.
        order.restaurant?.address?.latLng?.let { latLng ->
            if(MemoryStorage.company?.isDeliveryOnly == true)
                ankoAsyncContext.uiThread {
                    // A null map, such as one not yet ready, makes this move a no-op.
                    fragment.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                }
            else
                fragment.markerFactory
                    .getRoundMarker(
                        context = fragment.requireContext(),
                        placeholder = R.drawable.v_marker_default
                    ).let { resource ->
                        ankoAsyncContext.uiThread {
                            // The -.25 vertical anchor places the info window a quarter of the
                            // icon height above the icon's top edge; no marker is added if the map
                            // is null.
                            fragment.map?.addMarker(
                                MarkerOptions()
                                    .position(latLng)
                                    .icon(resource)
                                    .infoWindowAnchor(.5f, -.25f)
                            )?.apply {
                                title = fragment.getString(R.string.app_name)

                                showInfoWindow()

                                // The camera centering is posted as a further UI task after the
                                // info window is shown, then moveMapBy shifts the view relative to
                                // the marker position.
                                ankoAsyncContext.uiThread {
                                    fragment.map?.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            position,
                                            15f
                                        )
                                    )

                                    fragment.map?.moveMapBy(
                                        context = fragment.requireContext(),
                                        latLng = position
                                    )
                                }
                            }
                        }
                    }
        }
    }
}
