/*
 * Each invocation writes one fixed error-level log line via Timber.
 */
package com.garrero.modules.checkout

import timber.log.Timber

internal object CheckoutFragmentValidateForErrorsClosure1x1x6 : () -> Unit {
    override fun invoke() {
        Timber.e("Test")
    }
}
