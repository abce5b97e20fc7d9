/*
 * Hours for each fulfilment type. forType maps "delivery" and "curbside" to their own hours and
 * any other string, such as "dine_in", to pickup.
 */
package com.zalrofen.models

import java.io.Serializable

class Fulfilment : Serializable {
    var pickup: FulfilmentDelivery? = null
    var delivery: FulfilmentDelivery? = null
    var curbside: FulfilmentDelivery? = null

    fun forType(fulfillmentType: String): FulfilmentDelivery? = when (fulfillmentType) {
        "delivery" -> delivery
        "curbside" -> curbside
        else -> pickup
    }
}
