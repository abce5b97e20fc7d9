/*
 * Metadata with a source string and an optional holder for the push notification token.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

class Meta(val source: String = "") : Serializable {
    @Json(name = "push_notification") var pushNotification: PushNotification? = null
}
