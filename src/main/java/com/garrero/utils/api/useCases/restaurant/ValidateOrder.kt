/*
 * Sends a shopping cart to the restaurant API for validation and passes back the returned cart
 * response as is.
 */
package com.garrero.utils.api.useCases.restaurant

import com.garrero.utils.api.API
import com.zalrofen.models.ShoppingCart
import io.reactivex.Single
import retrofit2.Response

object ValidateOrder {

    fun execute(shoppingCart: ShoppingCart): Single<Response<ShoppingCart>> {
        return API.restaurant.validateOrder(shoppingCart)
    }
}
