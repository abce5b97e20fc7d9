/*
 * Mutable property reference bound to one CheckoutFragment, reading and writing its
 * googlePayDataObserver through get and set.
 */
package com.garrero.modules.checkout

import androidx.lifecycle.Observer
import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.json.JSONObject

internal class CheckoutFragmentSetupGooglePayObserversClosure(fragment: CheckoutFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CheckoutFragment::class.java,
        "googlePayDataObserver",
        "getGooglePayDataObserver()Landroidx/lifecycle/Observer;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as CheckoutFragment).googlePayDataObserver
    }

    /**
     * A null or non-Observer value makes the cast throw; the JSONObject? type argument is not
     * checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as CheckoutFragment).googlePayDataObserver = value as Observer<JSONObject?>
    }
}
