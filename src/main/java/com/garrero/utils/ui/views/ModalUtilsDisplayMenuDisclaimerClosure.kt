/*
 * Click handler that only dismisses the dialog. It ignores the clicked view and does not itself
 * change ModalUtils.isDialogShown.
 */
package com.garrero.utils.ui.views

import android.app.Dialog
import android.view.View

internal class ModalUtilsDisplayMenuDisclaimerClosure(private val dialog: Dialog) : ((View) -> Unit) {
    override fun invoke(view: View) {
        dialog.dismiss()
    }
}
