/*
 * Packs the stripe key, the Company and the name-change result into one Triple, keeping the
 * argument order.
 */
package com.garrero.application

import com.zalrofen.models.Company
import io.reactivex.functions.Function3

object SplashActivitySetupViewModelsClosure9 : Function3<String, Company, Boolean, Triple<String, Company, Boolean>> {
    override fun apply(stripeKey: String, company: Company, nameChangeSuccess: Boolean): Triple<String, Company, Boolean> {
        return Triple(stripeKey, company, nameChangeSuccess)
    }
}
