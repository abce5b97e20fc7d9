/*
 * Loads one order by id from the restaurant API and runs the order's progress and calendar icon
 * check on it before emitting the response.
 */
package com.garrero.utils.api.useCases.restaurant

import com.garrero.utils.api.API
import com.zalrofen.models.Order
import com.zalrofen.services.utils.OrderUtils
import io.reactivex.Single
import retrofit2.Response

object GetOrderDetail {

    fun execute(orderId: String): Single<Response<Order>> {
        return API.restaurant.getOrderDetail(orderId)
            .map { response ->
                response.body()?.let { OrderUtils.checkForProgressAndCalendarIcon(it) }
                response
            }
    }
}
