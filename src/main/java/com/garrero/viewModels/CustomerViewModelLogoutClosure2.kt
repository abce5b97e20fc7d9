/*
 * Logs every Throwable it receives at Timber's error level, as an RxJava error Consumer.
 */
package com.garrero.viewModels

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object CustomerViewModelLogoutClosure2 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Timber.e(throwable)
    }

}
