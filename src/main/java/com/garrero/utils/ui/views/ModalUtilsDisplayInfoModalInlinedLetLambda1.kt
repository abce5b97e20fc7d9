/*
 * Click handler for the second button that runs button2Method, then clears
 * ModalUtils.isDialogShown and dismisses the dialog.
 */
package com.garrero.utils.ui.views

import android.app.Dialog
import android.view.View

internal class ModalUtilsDisplayInfoModalInlinedLetLambda1(private val dialog: Dialog, private val button2Method: () -> Unit) : (View) -> Unit {
    override fun invoke(it: View) {
        button2Method()
        ModalUtils.isDialogShown = false
        dialog.dismiss()
    }
}
