/*
 * Loads one page of order history for the company id held in app resources, letting callers add
 * query parameters, and runs each returned order through OrderUtils before emitting the response.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.api.API
import com.zalrofen.models.PaginationOrderHistory
import com.zalrofen.services.api.useCases.pagination.PaginationUseCase
import com.zalrofen.services.utils.OrderUtils
import io.reactivex.Single
import retrofit2.Response

object GetOrderHistory : PaginationUseCase<PaginationOrderHistory>() {
    override fun execute(
        limit: Int,
        offset: Int,
        queryMap: Map<String, Any>?,
        pathParam: String?
    ): Single<Response<PaginationOrderHistory>> {
        val query: HashMap<String, Any> = hashMapOf(
            "company_id" to MyApplication.appContext.getString(R.string.company_id),
            "limit" to limit,
            "offset" to offset
        )

        // Entries from queryMap are applied after the defaults, so a caller key such as limit or
        // offset replaces the paging value passed in.
        if (queryMap != null) {
            query.putAll(queryMap)
        }

        return API.customer.getOrderHistory(query).map {
            it.body()?.results?.forEach { userOrder ->
                OrderUtils.checkForProgressAndCalendarIcon(userOrder)
            }
            it
        }
    }
}
