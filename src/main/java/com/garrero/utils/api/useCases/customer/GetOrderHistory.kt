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
        val mQuery: HashMap<String, Any> = hashMapOf(
            "company_id" to MyApplication.appContext.applicationContext.getString(R.string.company_id),
            "limit" to limit,
            "offset" to offset
        )

        if (queryMap != null) {
            mQuery.putAll(queryMap)
        }

        return API.customer.getOrderHistory(mQuery).map {
            it.body()?.results?.forEach { userOrder ->
                OrderUtils.checkForProgressAndCalendarIcon(userOrder)
            }
            it
        }
    }
}
