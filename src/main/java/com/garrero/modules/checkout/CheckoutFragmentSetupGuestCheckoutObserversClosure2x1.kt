/*
 * Mutable property reference tied to a single CheckoutFragment receiver that reads and replaces
 * its googlePayAvailabilityGuestObserver field.
 */
package com.garrero.modules.checkout

import androidx.lifecycle.Observer
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CheckoutFragmentSetupGuestCheckoutObserversClosure2x1(fragment: CheckoutFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CheckoutFragment::class.java,
        "googlePayAvailabilityGuestObserver",
        "getGooglePayAvailabilityGuestObserver()Landroidx/lifecycle/Observer;",
        0
    ) {
    /**
     * The receiver passed to the constructor is cast back to CheckoutFragment on each read.
     */
    override fun get(): Any? {
        return (receiver as CheckoutFragment).googlePayAvailabilityGuestObserver
    }

    /**
     * Only the Observer type is checked when casting; Boolean is erased, and null makes the cast
     * throw.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as CheckoutFragment).googlePayAvailabilityGuestObserver = value as Observer<Boolean>
    }
}
