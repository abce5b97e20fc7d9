/*
 * A Retrofit endpoint that fetches one company as an RxJava Single.
 */
package com.zalrofen.services.api.interfaces

import com.zalrofen.models.Company
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface SharedCompanyInterface {

    /**
     * The companyId fills the path segment.
     */
    @GET("companies/{companyId}")
    fun getCompany(@Path("companyId") companyId: String): Single<Response<Company>>
}
