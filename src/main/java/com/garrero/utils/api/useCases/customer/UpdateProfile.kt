/*
 * Sends profile changes and, on a successful reply, caches the returned user in MemoryStorage.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.User
import io.reactivex.Single
import retrofit2.Response

object UpdateProfile {

    fun execute(userId: String, user: User): Single<Response<User>> {
        return API.customer.updateProfile(userId, user)
            .map { response ->
                response.body()?.serverResponse = 9

                // The tag is set on any body, but a successful reply with no body stores null.
                if (response.isSuccessful) {
                    MemoryStorage.user = response.body()
                }
                response
            }
    }
}
