/*
 * Sends the logout request and returns the raw response unchanged.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

object Logout {
	fun execute(): Single<Response<ResponseBody>> {

		return API.customer.logout()

	}
}
