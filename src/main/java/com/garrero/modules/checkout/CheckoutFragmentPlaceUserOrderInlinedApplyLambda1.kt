/*
 * Dismiss listener that tells EmbraceUtils the screen named modalName was exited once its dialog
 * closes.
 */
package com.garrero.modules.checkout

import android.content.DialogInterface
import com.garrero.utils.embrace.EmbraceUtils

internal class CheckoutFragmentPlaceUserOrderInlinedApplyLambda1(private val modalName: String) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        EmbraceUtils.exitScreen(modalName)
    }
}
