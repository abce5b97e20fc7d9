/*
 * Submits a shopping cart to the restaurant API and returns the resulting order response
 * unchanged, with no local caching or checks.
 */
package com.garrero.utils.api.useCases.restaurant

import com.garrero.utils.api.API
import com.zalrofen.models.Order
import com.zalrofen.models.ShoppingCart
import io.reactivex.Single
import retrofit2.Response

object SubmitOrder {

    fun execute(shoppingCart: ShoppingCart): Single<Response<Order>> {
        return API.restaurant.submitOrder(shoppingCart)
    }
}
