/*
 * Removes a user's card by passing both ids straight to the customer API, with no local state
 * change.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

object RemoveCreditCard {
	fun execute(userId: String, cardId: String): Single<Response<ResponseBody>> {

		return API.customer.removeCreditCard(userId, cardId)

	}
}
