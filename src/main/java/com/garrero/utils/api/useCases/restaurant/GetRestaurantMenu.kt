/*
 * Loads a restaurant menu, builds its item UI data, and stores it in MemoryStorage, then returns
 * the original response to the caller.
 */
package com.garrero.utils.api.useCases.restaurant

import com.garrero.BuildConfig
import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.api.API
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.RestaurantMenu
import io.reactivex.Single
import retrofit2.Response

object GetRestaurantMenu {

    fun execute(restaurantId: String, menuTime: String): Single<Response<RestaurantMenu>> {
        // Debug builds load the company's sample menu instead of the real one
        return if (BuildConfig.BUILD_TYPE == "debug") {
            // This path ignores restaurantId and menuTime; only the company id from resources is
            // sent.
            API.restaurant.getRestaurantSampleMenu(MyApplication.appContext.getString(R.string.company_id))
        }
        else {
            API.restaurant.getRestaurantMenu(restaurantId, menuTime)
        }.map { response ->
            MemoryStorage.restaurantMenu = response.body()?.apply { buildMenuItemsUI() }
            response
        }
    }
}
