/*
 * Mutable property reference tied to a single CheckoutFragment receiver that reads and replaces
 * its googlePayDataGuestObserver field.
 */
package com.garrero.modules.checkout

import androidx.lifecycle.Observer
import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.json.JSONObject

internal class CheckoutFragmentSetupGuestCheckoutObserversClosure4x1(fragment: CheckoutFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CheckoutFragment::class.java,
        "googlePayDataGuestObserver",
        "getGooglePayDataGuestObserver()Landroidx/lifecycle/Observer;",
        0
    ) {
    /**
     * Each read casts the stored receiver back to CheckoutFragment and returns the current field
     * value.
     */
    override fun get(): Any? {
        return (receiver as CheckoutFragment).googlePayDataGuestObserver
    }

    /**
     * The cast checks only for Observer, since JSONObject? is erased; a null value makes it throw.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as CheckoutFragment).googlePayDataGuestObserver = value as Observer<JSONObject?>
    }
}
