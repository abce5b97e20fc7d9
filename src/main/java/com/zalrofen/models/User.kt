/*
 * Holds the account profile exchanged with the server as JSON: name, contact details, notification
 * opt-out, and curbside, delivery and billing profiles.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

data class User(
    var id: String? = null,
    @Json(name = "first_name") var firstName: String = "",
    @Json(name = "last_name") var lastName: String = "",
    var email: String? = null,
    var password: String? = null,
    var phone: Phone = Phone(),
    /** no promotional notifications */
    var optout: Boolean = false,
    var curbside: Curbside? = null,
    var delivery: DeliveryProfile? = null,
    var billing: Billing? = null
) : Serializable {

    @Transient
    var serverResponse: Int? = null

    /**
     * Null when delivery is null or has no address list.
     */
    val savedAddresses: List<Address>? get() = delivery?.addresses
}

/** The user's delivery addresses, or the address of one order. */
class DeliveryProfile : Serializable {
    var addresses: ArrayList<Address>? = null
    var address: Address? = null
}
