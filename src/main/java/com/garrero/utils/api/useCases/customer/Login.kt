/*
 * Logs in, then stores the reply body as the in-memory user, saves cookies and links the user for
 * analytics.
 */
package com.garrero.utils.api.useCases.customer

import com.amplitude.api.Amplitude
import com.garrero.utils.api.API
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Authentication
import com.zalrofen.models.User
import io.reactivex.Single
import retrofit2.Response
import siftscience.android.Sift

object Login {
	fun execute(authentication: Authentication): Single<Response<User>> {

		return API.customer.login(authentication).map {
			it.body()?.serverResponse = 1
			// This runs for every response, so a failed login, whose body is null in Retrofit,
			// sets MemoryStorage.user to null.
			MemoryStorage.user = it.body()
			API.cookieManager.persistCookies()
			// Amplitude and Sift get the id only when both body and id exist.
			it.body()?.id?.let { id ->
				val amplitudeInstance = Amplitude.getInstance()
				amplitudeInstance.setUserId(id)

				Sift.setUserId(id)
			}
			it.body()?.let { authUser ->
				EmbraceUtils.linkUser(authUser)
			}
			it
		}

	}
}
