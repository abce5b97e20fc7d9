/*
 * Fetches the current profile, tags its body with serverResponse 11, and caches it only when the
 * response is successful.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.User
import io.reactivex.Single
import retrofit2.Response

object GetMyProfile {
	fun execute(): Single<Response<User>> {

		return API.customer.getMyProfile().map {
			val user = it.body()
			user?.serverResponse = 11
			if (it.isSuccessful) {
				MemoryStorage.user = it.body()
			}
			it
		}
	}
}
