/*
 * Mutates the caller's card, setting client meta and fixed serverResponse values on it and on any
 * address, then posts it for the user.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.zalrofen.models.Meta
import com.zalrofen.models.PaymentMethod
import io.reactivex.Single
import retrofit2.Response

object AddCreditCard {
	fun execute(userId: String, card: PaymentMethod): Single<Response<PaymentMethod>> {

		card.meta = Meta("android_v3")
		card.address?.serverResponse = 12
		card.serverResponse = 12
		return API.customer.addCreditCard(userId, card)
	}
}
