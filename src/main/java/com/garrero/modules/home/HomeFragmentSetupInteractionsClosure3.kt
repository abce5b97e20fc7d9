/*
 * Handles the home restaurant clicks by reading the company, selected restaurant and cart from
 * MemoryStorage and choosing a navigation target on the hosting fragment. Handlers that need
 * stored data do nothing when it is null.
 */
package com.garrero.modules.home

import com.garrero.R
import com.garrero.modules.locationPicker.LocationPickerFragment
import com.garrero.modules.locationPicker.restaurantInfo.RestaurantInfoFragment
import com.garrero.modules.mainViewPager.MainViewPagerFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.navigation.NavigationUtils
import com.garrero.utils.storage.MemoryStorage

import org.jetbrains.anko.doAsync

class HomeFragmentSetupInteractionsClosure3(private val fragment: HomeFragment) : HomeRestaurantClickListener {
    override fun onLocationClick() {
        // Only an explicit true counts, so a null company opens the location picker. A
        // single-location company with no selected restaurant navigates nowhere.
        if (MemoryStorage.company?.isSingleLocation == true) {
            MemoryStorage.selectedRestaurant?.let {
                fragment.navigate(
                    R.id.restaurantInfoFragment, RestaurantInfoFragment.getBundle(it)
                )
            }
        } else {
            fragment.navigate(
                R.id.locationPickerFragment,
                LocationPickerFragment.getBundle(false, fragment::class.java.simpleName),
                NavigationUtils.getNavOption(R.anim.slide_up, R.anim.slide_down)
            )
        }
    }

    override fun onOrderOptionsClick() {
        // Both a selected restaurant and a cart are required, or no dialog opens.
        MemoryStorage.selectedRestaurant?.let { restaurant ->
            MemoryStorage.shoppingCart?.let { shoppingCart ->
                fragment.navigate(
                    R.id.orderOptionDialogFragment,
                    OrderOptionDialogFragment.getBundle(
                        restaurant,
                        shoppingCart,
                        false,
                        fragment::class.java.simpleName
                    )
                )
            }
        }
    }

    override fun onStartOrderClick() {
        // Analytics runs on a background thread, so the page switch below does not wait for it.
        doAsync {
            Analytics.startOrder(fragment::class.java.simpleName)
        }

        (fragment.parentFragment as? MainViewPagerFragment)?.showMenuPage()
    }
}
