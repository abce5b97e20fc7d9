/*
 * String callback with an empty body, so any phone text passed to it is ignored.
 */
package com.garrero.utils.ui.views

internal object ModalUtilsPhoneModalClosure : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
