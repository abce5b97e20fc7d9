/*
 * Enables the dialog's me_button only when PhoneUtils.isValidPhoneNumber accepts the number passed
 * in and disables it otherwise, so each call resets the button's state.
 */
package com.garrero.utils.ui.views

import android.app.Dialog
import com.zalrofen.services.utils.PhoneUtils
import com.garrero.R
import com.google.android.material.button.MaterialButton

internal class ModalUtilsPhoneModalClosure2(private val dialog: Dialog) : (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        val button = dialog.findViewById<MaterialButton>(R.id.me_button)
        button.isEnabled = PhoneUtils.isValidPhoneNumber(phoneNumber)
    }
}
