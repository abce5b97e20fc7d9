/*
 * Logs each error it receives through Timber at error level.
 */
package com.garrero.application

import io.reactivex.functions.Consumer
import timber.log.Timber

object SplashActivitySetupViewModelsClosure11 : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Timber.e(t)
    }
}
