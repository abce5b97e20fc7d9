/*
 * Callback that validates the shopping cart the fragment retrieves, doing nothing when retrieval
 * returns null.
 */
package com.garrero.modules.checkout

internal class CheckoutFragmentSetupViewModelsClosure9x1(
    private val fragment: CheckoutFragment
) : () -> Unit {
    override fun invoke() {
        fragment.retrieveShoppingCart()?.let { shoppingCart ->
            fragment.validateOrder(shoppingCart)
        }
    }
}
