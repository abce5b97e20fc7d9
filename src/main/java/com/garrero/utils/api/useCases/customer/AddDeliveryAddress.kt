/*
 * Mutates the caller's address with a fixed serverResponse value and client meta, then posts it as
 * a delivery address for the user.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.zalrofen.models.Address
import com.zalrofen.models.Meta
import io.reactivex.Single
import retrofit2.Response

object AddDeliveryAddress {

	fun execute(userId: String, address: Address): Single<Response<Address>> {

		address.serverResponse = 19
		address.meta = Meta("android_v3")
		return API.customer.addDeliveryAddress(userId, address)

	}

}
