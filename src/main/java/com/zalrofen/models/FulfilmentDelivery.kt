package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

/** Opening hours of one fulfilment type: `hours` for ordering, `displayHours` for the info screen. */
class FulfilmentDelivery : Serializable {
    var hours: List<Hour>? = null
    @Json(name = "display_hours") var displayHours: List<Hour>? = null
}
