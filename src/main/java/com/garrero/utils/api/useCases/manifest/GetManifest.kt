/*
 * Fetches manifest info from the manifest API, passing the request through throwIfUnsuccessful
 * before handing the Single to the caller.
 */
package com.garrero.utils.api.useCases.manifest

import com.garrero.utils.api.API
import com.zalrofen.models.ManifestInfo
import com.zalrofen.services.extensions.throwIfUnsuccessful
import io.reactivex.Single
import retrofit2.Response

object GetManifest {

    fun execute(): Single<Response<ManifestInfo>> {
        return API.manifest.getManifest().throwIfUnsuccessful()
    }
}
