/*
 * Dismiss listener that clears ModalUtils.isDialogShown and reports leaving the named screen
 * through EmbraceUtils.exitScreen, whatever caused the dismissal.
 */
package com.garrero.utils.ui.views

import android.content.DialogInterface
import com.garrero.utils.embrace.EmbraceUtils

internal class ModalUtilsDisplayInfoModalClosure8(private val embraceScreenName: String) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
       ModalUtils.isDialogShown = false
       EmbraceUtils.exitScreen(embraceScreenName)
    }
}
