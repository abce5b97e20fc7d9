/*
 * A no-argument callback whose invoke body is empty, so calling it has no effect.
 */
package com.garrero.utils.ui.views

internal object ModalUtilsDisplayInfoModalClosure2 : () -> Unit {
    override fun invoke() {
    }
}
