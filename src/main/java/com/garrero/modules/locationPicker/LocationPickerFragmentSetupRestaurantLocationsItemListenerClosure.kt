/*
 * Handles taps on the restaurant location list: a main tap selects that location and leaves the
 * screen, and a secondary tap opens its info page with the item passed in a bundle.
 */
package com.garrero.modules.locationPicker

import android.view.View
import com.garrero.R
import com.garrero.modules.locationPicker.restaurantInfo.RestaurantInfoFragment
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.ui.listeners.AdapterClickListener
import org.jetbrains.anko.doAsync

class LocationPickerFragmentSetupRestaurantLocationsItemListenerClosure(private val fragment: LocationPickerFragment) : AdapterClickListener {
    override fun onClick(v: View, position: Int) {
        val restaurant = fragment.adapter.getItem(position)
        // Analytics and the stored selection run in the background, so popBackStack below does not
        // wait for them to finish.
        doAsync {
            Analytics.changeRestaurantLocation(restaurant)
            MemoryStorage.selectedRestaurant = restaurant
        }
        fragment.navController?.popBackStack()
    }

    override fun onSecondaryClick(v: View, position: Int) {
        // A null item at that position opens nothing.
        fragment.adapter.getItem(position)?.also {
            fragment.navigate(
                R.id.restaurantInfoFragment,
                RestaurantInfoFragment.getBundle(it)
            )
        }
    }
}
