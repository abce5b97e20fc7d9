// Stand-in for Stripe's PaymentConfiguration (com.stripe.android), written from the app's calls:
// keeps the publishable key, as Stripe does; no payment is made through it.
package com.stripe.android

import android.content.Context

object PaymentConfiguration {
    @JvmStatic
    fun init(context: Context, publishableKey: String) {
        context.getSharedPreferences("PaymentConfiguration", Context.MODE_PRIVATE).edit()
            .putString("key_publishable_key", publishableKey).apply()
    }
}
