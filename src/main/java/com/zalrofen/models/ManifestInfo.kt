/*
 * Holds two manifest settings, mapped by Moshi from snake_case JSON keys.
 */
package com.zalrofen.models

import com.squareup.moshi.Json

class ManifestInfo {
    @Json(name = "ccpa_url") var ccpaUrl: String? = null
    @Json(name = "payment_processor_key") var paymentProcessorKey: String? = null
}
