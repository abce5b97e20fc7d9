/*
 * Logs each RxJava error it receives through Timber at error level and does not rethrow it.
 */
package com.garrero.modules.locationSearchDialog

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object LocationSearchDialogFragmentRequestCurrentLocationClosure3 : Consumer<Throwable> {

    override fun accept(error: Throwable?) {
        Timber.e(error)
    }
}
