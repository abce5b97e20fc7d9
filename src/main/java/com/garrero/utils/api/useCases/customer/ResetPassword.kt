/*
 * Mutates the caller's Authentication with fixed serverResponse and authenticationType values and
 * client meta, then sends it as a password reset request.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.zalrofen.models.Authentication
import com.zalrofen.models.Meta
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

object ResetPassword {

	fun execute(authentication: Authentication): Single<Response<ResponseBody>> {

		authentication.serverResponse = 7
		authentication.authenticationType = 1
		authentication.meta = Meta("android_v3")
		return API.customer.resetPassword(authentication)

	}

}
