package com.zalrofen.services.utils

import androidx.annotation.DrawableRes
import com.zalrofen.R

object PaymentUtils {

    /** Icon of a card brand (as CardUtils.getCardType names it) or of Google Pay */
    @DrawableRes
    fun getCardIcon(cardType: String?): Int = when (cardType?.lowercase()) {
        "visa" -> R.drawable.v_card_visa
        "mastercard" -> R.drawable.v_card_mastercard
        "american express" -> R.drawable.v_card_amex
        "discover" -> R.drawable.v_card_discover
        "googlepay" -> R.drawable.v_googlepay
        else -> R.drawable.v_card_generic
    }
}
