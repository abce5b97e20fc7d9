/*
 * A base for paged API calls: execute takes a page size, an offset, an optional query map and a
 * path value.
 */
package com.zalrofen.services.api.useCases.pagination

import io.reactivex.Single
import retrofit2.Response

abstract class PaginationUseCase<T> {

    abstract fun execute(
        limit: Int,
        offset: Int,
        queryMap: Map<String, Any>? = null,
        pathParam: String? = null
    ): Single<Response<T>>
}
