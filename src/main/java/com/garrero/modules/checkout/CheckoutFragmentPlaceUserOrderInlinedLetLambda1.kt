/*
 * Completion listener that copies checkout settings from the cart being placed onto the view
 * model's cart, logs a purchase attempt in the background, then submits the placed cart; it runs
 * whether the task succeeded or failed and ignores its result.
 */
package com.garrero.modules.checkout

import com.garrero.utils.analytics.Analytics
import com.zalrofen.models.ShoppingCart
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.jetbrains.anko.doAsync

internal class CheckoutFragmentPlaceUserOrderInlinedLetLambda1<TResult>(
    private val placeOrderShoppingCart: ShoppingCart,
    private val viewModelShoppingCart: ShoppingCart,
    private val fragment: CheckoutFragment
) : OnCompleteListener<String> {
    override fun onComplete(it: Task<String>) {
        // These copies finish before doAsync starts, so Analytics sees the placed cart's customer,
        // reorder and option values.
        viewModelShoppingCart.customer = placeOrderShoppingCart.customer
        viewModelShoppingCart.reorderId = placeOrderShoppingCart.reorderId
        viewModelShoppingCart.isReorder = placeOrderShoppingCart.isReorder
        viewModelShoppingCart.isPartialReorder = placeOrderShoppingCart.isPartialReorder
        viewModelShoppingCart.orderOptions = placeOrderShoppingCart.orderOptions

        fragment.doAsync {
            Analytics.attemptPurchase(viewModelShoppingCart)
        }
        // The placed cart is submitted, not the view model copy, possibly before the background
        // analytics call has run.
        fragment.orderViewModel.submitOrder(placeOrderShoppingCart)
    }
}
