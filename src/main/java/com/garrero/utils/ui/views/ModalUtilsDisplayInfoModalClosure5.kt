/*
 * Click handler that runs the first-button action, then clears ModalUtils.isDialogShown, then
 * dismisses the dialog, in that order.
 */
package com.garrero.utils.ui.views

import android.app.Dialog
import android.view.View

internal class ModalUtilsDisplayInfoModalClosure5(private val button1Method: () -> Unit, private val dialog: Dialog) : (View) -> Unit {
    override fun invoke(it: View) {
        button1Method()
        ModalUtils.isDialogShown = false
        dialog.dismiss()
    }
}
