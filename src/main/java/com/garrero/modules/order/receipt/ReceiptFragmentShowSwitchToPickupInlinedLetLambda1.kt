/*
 * When invoked, sets the cart to pickup, then either runs the fragment's re-order validation or,
 * if not validated, starts observing menu changes before storing the selected restaurant.
 */
package com.garrero.modules.order.receipt

import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart

internal class ReceiptFragmentShowSwitchToPickupInlinedLetLambda1(
    private val selectedRestaurant: Restaurant,
    private val shoppingCart: ShoppingCart,
    private val fragment: ReceiptFragment,
    private val isValidated: Boolean
) : () -> Unit {

    override fun invoke() {
        shoppingCart.fulfillmentMethod = "pickup"
        if (isValidated) {
            fragment.validateForReOrder()
        } else {
            // The observation is bound to the fragment's view lifecycle, so it ends when that view
            // is destroyed.
            fragment.memoryStorageViewModel.menuChangedObservable.observe(
                fragment.viewLifecycleOwner,
                fragment.menuChangeObserver
            )
            MemoryStorage.selectedRestaurant = selectedRestaurant
        }
    }

}
