/*
 * Requests removal of one of the user's delivery addresses by id, passing the API response
 * straight through.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

object RemoveDeliveryAddress {

	fun execute(userId: String, addressId: String): Single<Response<ResponseBody>> {

		return API.customer.removeDeliveryAddress(userId, addressId)

	}
}
