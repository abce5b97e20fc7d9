/*
 * String callback that discards its argument and does nothing.
 */
package com.garrero.utils.ui.views

internal object ModalUtilsEditTextModalClosure : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
