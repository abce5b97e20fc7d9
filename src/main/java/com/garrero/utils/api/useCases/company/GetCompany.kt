/*
 * Fetches a company through the API and, inside the map, enriches each returned location with a
 * computed state and fulfilment text before passing the same response on.
 */
package com.garrero.utils.api.useCases.company

import com.garrero.application.MyApplication
import com.garrero.utils.api.API
import com.zalrofen.models.Company
import com.zalrofen.services.utils.RestaurantUtils
import io.reactivex.Single
import retrofit2.Response

object GetCompany {

    fun execute(companyId: String): Single<Response<Company>> {

        return API.company.getCompany(companyId).map {
            // A null body or null locations list skips enrichment, and the Response itself is
            // emitted unchanged.
            it.body()?.locations?.forEach { restaurant ->
                restaurant.state = RestaurantUtils.getRestaurantState(restaurant)
                restaurant.fulfilmentText =
                    RestaurantUtils.getFulfilmentTextForDetailsAPI(
                        MyApplication.appContext,
                        restaurant
                    )
            }

            it
        }
    }
}
