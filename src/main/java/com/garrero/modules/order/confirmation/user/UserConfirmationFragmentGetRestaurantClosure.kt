/*
 * Wraps a fragment's orderViewModel as a mutable property reference bound to one fragment
 * instance, so holders can read or replace the view model through get and set.
 */
package com.garrero.modules.order.confirmation.user

import com.garrero.viewModels.OrderViewModel

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to the fragment's orderViewModel property
internal class UserConfirmationFragmentGetRestaurantClosure(fragment: UserConfirmationFragment) :
    MutablePropertyReference0Impl(fragment, UserConfirmationFragment::class.java, "orderViewModel", "getOrderViewModel()Lcom/garrero/viewModels/OrderViewModel;", 0) {
    /**
     * Casts the bound receiver back to the fragment on each read.
     */
    override fun get(): Any? {
        return (this.receiver as UserConfirmationFragment).orderViewModel
    }

    /**
     * Fails when value is null or not an OrderViewModel.
     */
    override fun set(value: Any?) {
        (this.receiver as UserConfirmationFragment).orderViewModel = (value as OrderViewModel)
    }
}
