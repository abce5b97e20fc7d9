/*
 * Registers a customer: sign-ups for a company in Canada are opted out, the user is sent to the
 * sign-up endpoint, and a reply that carries an id becomes the stored current user, whose id is
 * then linked in Amplitude, Sift and Embrace.
 */
package com.garrero.utils.api.useCases.customer

import com.amplitude.api.Amplitude
import com.garrero.utils.api.API
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.User
import io.reactivex.Single
import retrofit2.Response
import siftscience.android.Sift

object Signup {

    fun execute(user: User): Single<Response<User>> {
        val company = MemoryStorage.company
        val address = company?.address
        val country = address?.country

        // Sign-ups for a company located in Canada are opted out by default
        when (country) {
            "CAN" -> user.optout = true
            else -> null
        }

        user.serverResponse = 8

        return API.customer.signUp(user)
            .map { response ->
                response.body()?.let { user ->
                    if (user.id != null) {
                        // The tag goes on the returned body too, because that body is the object
                        // kept in MemoryStorage.
                        user.serverResponse = 8
                        // A body without an id leaves the previously stored user in place.
                        MemoryStorage.user = user

                        Amplitude.getInstance().setUserId(user.id)
                        Sift.setUserId(user.id)

                        EmbraceUtils.linkUser(user)
                    }
                }
                // The response passes through whether or not it has a body, so callers must still
                // check success.
                response
            }
    }
}
