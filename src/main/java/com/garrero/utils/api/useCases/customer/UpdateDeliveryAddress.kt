/*
 * Saves a user's delivery address: an address with no id is added, and one with an id is updated.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.zalrofen.models.Address
import com.zalrofen.models.Meta
import io.reactivex.Single
import retrofit2.Response

object UpdateDeliveryAddress {

    fun execute(userId: String, address: Address): Single<Response<Address>> {
        // Both fields are written on the caller's own object before either request is chosen.
        address.serverResponse = 19
        address.meta = Meta("android_v3")

        return when (address.id) {
            null -> {
                API.customer.addDeliveryAddress(userId, address)
            }
            else -> {
                API.customer.updateDeliveryAddress(userId, address.id!!, address)
            }
        }
    }
}
