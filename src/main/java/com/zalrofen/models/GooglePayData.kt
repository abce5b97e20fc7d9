package com.zalrofen.models

import org.json.JSONObject

/** The Google Pay PaymentData JSON. */
typealias GooglePayData = JSONObject
