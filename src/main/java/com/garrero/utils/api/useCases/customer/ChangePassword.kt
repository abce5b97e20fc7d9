/*
 * Sends a password change and, when the reply body has a user id, keeps that user in memory, saves
 * cookies and gives the id to Amplitude, Sift and Embrace.
 */
package com.garrero.utils.api.useCases.customer

import com.amplitude.api.Amplitude
import com.garrero.utils.api.API
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Authentication
import com.zalrofen.models.Meta
import com.zalrofen.models.User
import io.reactivex.Single
import retrofit2.Response
import siftscience.android.Sift

object ChangePassword {

	fun execute(emailAuthentication: Authentication): Single<Response<User>> {
		// These fields are written onto the caller's own object before sending, so the caller sees
		// them afterwards.
		emailAuthentication.serverResponse = 20
		emailAuthentication.meta = Meta("android_v3")
		return API.customer.changePassword(emailAuthentication).map {
			val user = it.body()
			// A body without an id leaves stored state untouched.
			if (user != null && user.id != null) {
				user.serverResponse = 1
				MemoryStorage.user = user
				API.cookieManager.persistCookies()

				val amplitudeInstance = Amplitude.getInstance()
				amplitudeInstance.setUserId(user.id)

				Sift.setUserId(user.id)

				EmbraceUtils.linkUser(user)
			}
			// The original Response is passed on either way.
			it
		}
	}
}
