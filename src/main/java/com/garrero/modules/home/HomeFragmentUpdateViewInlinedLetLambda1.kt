/*
 * Builds a fresh restaurant view inside an Anko async block, then swaps it into the fragment's
 * restaurant frame on the UI thread. The UI-thread step also refreshes the reorder frame and
 * optionally the greetings from MemoryStorage, then runs the fragment's animation as the last
 * step.
 */
package com.garrero.modules.home

import android.widget.FrameLayout

import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class HomeFragmentUpdateViewInlinedLetLambda1(
    private val shoppingCart: ShoppingCart,
    private val restaurant: Restaurant,
    private val fragment: HomeFragment,
    private val updateGreetings: Boolean,
    private val onlyAnimateRestaurantFrame: Boolean
) : (AnkoAsyncContext<HomeFragment>) -> Boolean {
    override fun invoke(param: AnkoAsyncContext<HomeFragment>): Boolean {
        val context = fragment.requireContext()
        val container = fragment.requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame)

        // Throws if the cart has no orderOptions; with no company stored, single-location defaults
        // to true and delivery-only is passed as null.
        val view = HomeRestaurantView.getView(
            context,
            container,
            restaurant,
            shoppingCart.orderOptions!!,
            MemoryStorage.company?.isSingleLocation ?: true,
            MemoryStorage.company?.isDeliveryOnly,
            fragment.restaurantListener
        )

        // Anko's uiThread returns false without running the block when the context's weakly held
        // fragment is gone, otherwise true.
        return param.uiThread {
            if (fragment.view == null) return@uiThread // the view went away meanwhile
            // The frame is looked up again rather than reusing container, since the fragment's
            // view may have been recreated meanwhile; clearing first leaves only the new view.
            fragment.requireView().findViewById<FrameLayout?>(R.id.home_restaurant_frame)
                ?.removeAllViews()
            fragment.requireView().findViewById<FrameLayout?>(R.id.home_restaurant_frame)
                ?.addView(view)

            fragment.updateReorderFrame(MemoryStorage.user, MemoryStorage.recentOrderId)
            if (updateGreetings) {
                fragment.updateGreetings(MemoryStorage.user)
            }
            // Animation runs last, after the new content and greetings are in place.
            fragment.animateUI(onlyAnimateRestaurantFrame)
        }
    }
}
