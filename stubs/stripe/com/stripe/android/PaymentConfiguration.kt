// Stand-in for Stripe's PaymentConfiguration (com.stripe.android), written from the app's calls:
// keeps the publishable key, as Stripe does; no payment is made through it.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            context.getSharedPreferences("PaymentConfiguration", Context.MODE_PRIVATE).edit()
                .putString("key_publishable_key", publishableKey).apply()
        }

        @JvmStatic
        fun getInstance(context: Context) = PaymentConfiguration(context
            .getSharedPreferences("PaymentConfiguration", Context.MODE_PRIVATE).getString("key_publishable_key", null)
            ?: throw IllegalStateException("PaymentConfiguration was not initialized"))
    }
}
