/*
 * Asks the restaurant API whether an address is within a restaurant's delivery range, returning
 * the delivery area response without processing it.
 */
package com.garrero.utils.api.useCases.restaurant

import com.garrero.utils.api.API
import com.zalrofen.models.Address
import com.zalrofen.models.DeliveryArea
import io.reactivex.Single
import retrofit2.Response

object ValidateDeliveryRange {

    fun execute(restaurantId: String, deliveryAddress: Address): Single<Response<DeliveryArea>> {
        return API.restaurant.validateDeliveryRange(restaurantId, deliveryAddress)
    }
}
