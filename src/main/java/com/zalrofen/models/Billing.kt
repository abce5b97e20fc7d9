/*
 * Billing data: the saved cards, a single card, and a card type and card number ending.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

class Billing : Serializable {
    var cards: ArrayList<PaymentMethod>? = null
    var card: PaymentMethod? = null
    @Json(name = "card_type") var cardType: String? = null
    @Json(name = "card_number_ending") var cardNumberEnding: String? = null
}
