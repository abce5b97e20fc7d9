/*
 * Sends a user's notification settings to the customer API and, on success, caches the returned
 * user in MemoryStorage.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.utils.api.API
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.User
import io.reactivex.Single
import retrofit2.Response

object UpdateNotification {

    fun execute(user: User): Single<Response<User>> {
        user.serverResponse = 10

        // A missing user id is sent as an empty string.
        return API.customer.updateNotification(user.id ?: "", user)
            .map { response ->
                response.body()?.serverResponse = 10
                // Only successful responses replace the cached user; its serverResponse was
                // already set to match the outgoing value.
                if (response.isSuccessful) MemoryStorage.user = response.body()
                response
            }
    }
}
