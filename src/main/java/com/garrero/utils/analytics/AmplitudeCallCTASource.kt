/*
 * Declares a string-constant annotation whose @StringDef lets lint limit a String annotated with
 * AmplitudeCallCTASource to the two constants listed in it.
 */
package com.garrero.utils.analytics

import androidx.annotation.StringDef
import com.garrero.utils.analytics.AmplitudeCallCTASource.Companion.ACS_CURBSIDE_BANNER
import com.garrero.utils.analytics.AmplitudeCallCTASource.Companion.ACS_RESTAURANT_INFO

@Retention
@StringDef(
    value = [
        ACS_RESTAURANT_INFO,
        ACS_CURBSIDE_BANNER
    ]
)
annotation class AmplitudeCallCTASource {
    companion object {
        const val ACS_RESTAURANT_INFO = "Confirmation - Restaurant Info"
        const val ACS_CURBSIDE_BANNER = "Confirmation - Curbside Banner"
    }
}
