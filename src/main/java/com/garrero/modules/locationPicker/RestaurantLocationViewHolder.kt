/*
 * Fills one location-picker list row from a Restaurant: its title, fulfilment text, distance from
 * the user's stored location, next opening hours coloured by open state, and an address that is
 * hidden for delivery-only companies. Row clicks go to the optional AdapterClickListener as
 * onClick, and "view hours" clicks go to it as onSecondaryClick, each with the bound position.
 * Shared state is read from MemoryStorage's current location and company.
 */
package com.garrero.modules.locationPicker

import android.location.Location
import android.view.View
import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Restaurant
import com.zalrofen.services.extensions.enableUnderline
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.utils.RestaurantUtils
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.item_restaurant_location.view.*

class RestaurantLocationViewHolder(itemView: View,
                                   val itemListener: AdapterClickListener?)
  : BaseViewHolder<Restaurant>(itemView, itemListener) {

    companion object {
        /**
         * Row layout whose synthetic view ids bind() uses.
         */
        const val layoutId = R.layout.item_restaurant_location
    }

    override fun bind(item: Restaurant, position: Int) {
        itemView.irl_title.text = item.localeName

        itemView.irl_pickup.text = item.fulfilmentText

        // Distance between the user's current location and the restaurant, empty when unknown
        itemView.irl_miles.text =
                MemoryStorage.currentLocation?.takeIf { it.latLng != null }?.let {
                    // getDistanceFrom needs an android Location, so the stored latLng is copied
                    // into one; the provider string is only a label.
                    val locationLoc = Location("currentLocation")
                    it.latLng?.let { latLng ->
                        locationLoc.latitude = latLng.latitude
                        locationLoc.longitude = latLng.longitude
                    }
                    // A null distance leaves the text empty. "######.##" keeps at most two
                    // decimals and drops trailing zeros, so 3.456 shows as "3.46" and 2.0 as "2".
                    item.address.getDistanceFrom(locationLoc)?.let { distanceFrom ->
                        String.format(MyApplication.appContext.getString(R.string.distance_miles_variable),
                                DecimalFormat("######.##").format(distanceFrom.toDouble()))
                    } ?: ""
                } ?: ""

        itemView.irl_working_hours.text = RestaurantUtils.getRestaurantNextOpenHours(itemView.context, item,
                RestaurantUtils.getFulfillmentType(item), true)

        // Uses the same fulfilment type as the hours text, so the colour matches the hours shown.
        if (RestaurantUtils.isRestaurantOpen(item, RestaurantUtils.getFulfillmentType(item))) {
            itemView?.irl_working_hours?.setTextColor(MyApplication.appContext.resources.getColor(R.color.homepage_hours_open, null))
        } else {
            itemView?.irl_working_hours?.setTextColor(MyApplication.appContext.resources.getColor(R.color.homepage_hours_closed, null))
        }

        if (MemoryStorage.company?.isDeliveryOnly == true) {
            // The text is cleared as well as hidden, so a reused row does not keep an earlier
            // restaurant's address.
            itemView.irl_address.text = ""
            itemView.irl_address.visibility = View.GONE
        } else {
            itemView.irl_address.text = RestaurantUtils.getLocationPickerAddress(item)
            itemView.irl_address.visibility = View.VISIBLE
        }

        itemView.irl_view_hours?.let {
            enableUnderline(it)
        }

        // Set again on each bind, so the captured position matches the current item.
        itemView.irl_view_hours?.setOnSafeClickListener {
            itemListener?.onSecondaryClick(itemView, position)
        }

        // The row click is only set when a listener exists.
        itemListener?.let { adapterItemClickListener ->
            itemView?.setOnSafeClickListener { adapterItemClickListener.onClick(itemView, position) }
        }
    }
}
