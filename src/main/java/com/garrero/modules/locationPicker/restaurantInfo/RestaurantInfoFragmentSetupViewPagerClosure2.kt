/*
 * Fills the restaurant-info pager with a pickup page and a delivery hours page and labels its
 * tabs. The list and adapter are built on the background thread. A uiThread block then attaches
 * the adapter, ties the tab layout to the pager and names each tab. The returned Boolean is
 * uiThread's result, which is false when the fragment is no longer referenced.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import androidx.viewpager.widget.ViewPager
import com.garrero.R
import com.zalrofen.models.Fulfilment
import com.zalrofen.models.FulfilmentDelivery
import com.google.android.material.tabs.TabLayout
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RestaurantInfoFragmentSetupViewPagerClosure2(val fragment: RestaurantInfoFragment, val fulfilment: Fulfilment): ((AnkoAsyncContext<RestaurantInfoFragment>) -> Boolean){
    override fun invoke(ctx: AnkoAsyncContext<RestaurantInfoFragment>): Boolean {
        // Order matters: pickup goes first, then delivery, and each is added only if it has a
        // non-empty displayHours list; the tab labels below rely on that order.
        val infoList = ArrayList<FulfilmentDelivery>()
        fulfilment.pickup?.let { pickup ->
            pickup.displayHours?.let {
                if (it.isNotEmpty()) {
                    infoList.add(fulfilment.pickup!!)
                }
            }
        }
        fulfilment.delivery?.let { delivery ->
            delivery.displayHours?.let {
                if (it.isNotEmpty()) {
                    infoList.add(fulfilment.delivery!!)
                }
            }
        }

        val adapter = PickupDeliveryHoursAdapter(fragment.requireContext(), infoList)

        return ctx.uiThread {
            fragment.requireView().findViewById<ViewPager>(R.id.restaurantinfo_viewpager)?.adapter = adapter
            fragment.requireView().findViewById<TabLayout>(R.id.restaurantinfo_tablayout)?.setupWithViewPager(fragment.requireView().findViewById<ViewPager>(R.id.restaurantinfo_viewpager))
            if (!fulfilment.pickup?.displayHours.isNullOrEmpty()) {
                fragment.requireView().findViewById<TabLayout>(R.id.restaurantinfo_tablayout)?.getTabAt(0)?.apply { text = fragment.getString(R.string.restaurantinfo_pickup) }
            }
            if (!fulfilment.delivery?.displayHours.isNullOrEmpty()) {
                // Delivery is tab 1 after a pickup tab, else tab 0; for example, delivery hours
                // alone give a single tab at index 0 labelled delivery.
                fragment.requireView().findViewById<TabLayout>(R.id.restaurantinfo_tablayout)?.getTabAt(if (!fulfilment.pickup?.displayHours.isNullOrEmpty()) { 1 } else { 0 })?.apply { text = fragment.getString(R.string.restaurantinfo_delivery) }
            }
            // With a single page the tab layout switches to scrollable mode; an empty list leaves
            // the tabs unlabelled and the mode unchanged.
            if (infoList.size == 1) {
                fragment.requireView().findViewById<TabLayout>(R.id.restaurantinfo_tablayout)?.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }
    }
}
