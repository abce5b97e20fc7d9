/*
 * Callback that stores the phone number parsed from its string argument on the held user.
 */
package com.garrero.modules.checkout

import com.zalrofen.models.User
import com.zalrofen.services.utils.PhoneUtils

internal class CheckoutFragmentPlaceUserOrderClosure(
    private val user: User
) : (String) -> Unit {
    override fun invoke(it: String) {
        // When user.phone is null the assignment is skipped and PhoneUtils is not called.
        user.phone?.number = PhoneUtils.getPhoneNumber(it)
    }
}
