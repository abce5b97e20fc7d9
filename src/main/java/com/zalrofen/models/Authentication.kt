/*
 * Authentication request body. The constructor's type is stored as authenticationType and
 * serialized as authentication_type, while serverResponse is transient.
 */
package com.zalrofen.models

import com.squareup.moshi.Json

class Authentication(
    type: Int? = null,
    var email: String? = null,
    var password: String? = null,
    @Json(name = "verification_code") var verificationCode: String? = null
) {
    /** 1 = email */
    @Json(name = "authentication_type")
    var authenticationType: Int? = type
    var meta: Meta? = null

    @Transient
    var serverResponse: Int? = null
}
