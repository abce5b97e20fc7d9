/*
 * Through @StringDef, limits a String annotated with AmplitudeMisc to AMS_NAVBAR, the only
 * constant in its list.
 */
package com.garrero.utils.analytics

import androidx.annotation.StringDef
import com.garrero.utils.analytics.AmplitudeMisc.Companion.AMS_NAVBAR

@Retention
@StringDef(
    value = [
        AMS_NAVBAR
    ]
)
annotation class AmplitudeMisc {
    companion object {
        const val AMS_NAVBAR = "Side menu"
    }
}
