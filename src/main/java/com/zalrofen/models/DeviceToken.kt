/*
 * Device token body: the user id and token come through the constructor, while the target and
 * company ids are set as properties.
 */
package com.zalrofen.models

import com.squareup.moshi.Json

class DeviceToken(
    @Json(name = "user_id") val userId: String?,
    val token: String
) {
    @Json(name = "target_id") var targetId: String? = null
    @Json(name = "company_id") var companyId: String? = null
}
