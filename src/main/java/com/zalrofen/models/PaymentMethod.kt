package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

data class PaymentMethod(
    var id: String? = null,
    /** "GooglePay", "ApplePay" or the card brand */
    var type: String? = null,
    var isSelected: Boolean = false,
    @Json(name = "exp_month") var expMonth: Int? = null,
    @Json(name = "exp_year") var expYear: Int? = null,
    @Json(name = "is_expired") var isExpired: Boolean = false,
    @Json(name = "last_four") var lastFour: String? = null,
    @Json(name = "card_number_ending") var cardNumberEnding: String? = null,
    @Json(name = "card_number") var cardNumber: String? = null,
    var cvv: String? = null,
    /** a card kept on the device for one checkout, not saved on the server */
    var isLocal: Boolean = false,
    var meta: Meta? = null,
    var address: Address? = null
) : Serializable {

    @Transient
    var serverResponse: Int? = null
}
