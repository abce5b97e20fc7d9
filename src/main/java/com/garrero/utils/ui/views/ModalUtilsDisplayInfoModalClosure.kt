/*
 * Does nothing when invoked, acting as a no-argument callback with no effect.
 */
package com.garrero.utils.ui.views

internal object ModalUtilsDisplayInfoModalClosure : () -> Unit {
    override fun invoke() {
    }
}
