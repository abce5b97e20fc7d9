/*
 * When the token task succeeds, wraps the token in a PushNotification and stores it on the cart's
 * meta.
 */
package com.garrero.modules.checkout

import com.zalrofen.models.PushNotification
import com.zalrofen.models.ShoppingCart
import com.google.android.gms.tasks.OnSuccessListener

internal class CheckoutFragmentPlaceGuestOrderClosure1x1x1<TResult>(
    private val placeOrderShoppingCart: ShoppingCart
) : OnSuccessListener<String> {
    override fun onSuccess(token: String) {
        // With a null meta the token is silently dropped.
        placeOrderShoppingCart.meta?.pushNotification = PushNotification(token)
    }
}
