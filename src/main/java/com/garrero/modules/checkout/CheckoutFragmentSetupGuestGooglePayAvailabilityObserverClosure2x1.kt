/*
 * Mutable property reference tied to one CheckoutFragment receiver that reads and replaces its
 * googlePayAvailabilityObserver field.
 */
package com.garrero.modules.checkout

import androidx.lifecycle.Observer
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CheckoutFragmentSetupGuestGooglePayAvailabilityObserverClosure2x1(fragment: CheckoutFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CheckoutFragment::class.java,
        "googlePayAvailabilityObserver",
        "getGooglePayAvailabilityObserver()Landroidx/lifecycle/Observer;",
        0
    ) {
    /**
     * Reads go straight to the fragment's current field, so later reassignments on the fragment
     * are visible here.
     */
    override fun get(): Any? {
        return (receiver as CheckoutFragment).googlePayAvailabilityObserver
    }

    /**
     * Only Observer is checked at runtime because Boolean is erased; passing null makes the cast
     * throw.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as CheckoutFragment).googlePayAvailabilityObserver = value as Observer<Boolean>
    }
}
