/*
 * Dismiss listener that sets ModalUtils.isDialogShown to false and tells EmbraceUtils that the
 * screen named screenName has been exited.
 */
package com.garrero.utils.ui.views

import android.content.DialogInterface
import com.garrero.utils.embrace.EmbraceUtils

internal class ModalUtilsDisplayMenuDisclaimerClosure2(private val screenName: String) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        ModalUtils.isDialogShown = false
        EmbraceUtils.exitScreen(screenName)
    }
}
