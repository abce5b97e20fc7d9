/*
 * Fetches one restaurant's details and fills in its state and fulfilment text on the client before
 * callers see it.
 */
package com.garrero.utils.api.useCases.restaurant

import com.garrero.application.MyApplication
import com.garrero.utils.api.API
import com.zalrofen.models.Restaurant
import com.zalrofen.services.utils.RestaurantUtils
import io.reactivex.Single
import retrofit2.Response

object GetRestaurantDetail {

    fun execute(restaurantId: String): Single<Response<Restaurant>> {
        return API.restaurant.getRestaurantDetail(restaurantId)
            .map { response ->
                response.body()?.let { restaurant ->
                    restaurant.state = RestaurantUtils.getRestaurantState(restaurant)
                    // Uses the app-wide context from MyApplication, not one given by the caller.
                    restaurant.fulfilmentText = RestaurantUtils.getFulfilmentTextForDetailsAPI(MyApplication.appContext, restaurant)
                }
                // A failed or empty reply passes through with neither field computed.
                response
            }
    }
}
