/*
 * Passes the given screen name to EmbraceUtils.exitScreen whenever the dialog it is set on is
 * dismissed, for any reason.
 */
package com.garrero.modules.menu.item

import android.content.DialogInterface
import com.garrero.utils.embrace.EmbraceUtils

internal class ItemSpecialInstructionsDismissListener(private val screenName: String) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        EmbraceUtils.exitScreen(screenName)
    }
}
