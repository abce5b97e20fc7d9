/*
 * Retrofit service that fetches the manifest as one Rx result, keeping the raw Response.
 */
package com.zalrofen.services.api.interfaces

import com.zalrofen.models.ManifestInfo
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET

interface SharedManifestInterface {

    @GET("manifest")
    fun getManifest(): Single<Response<ManifestInfo>>
}
