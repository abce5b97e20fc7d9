/*
 * Defines a fixed set of event-name strings and an annotation that limits annotated String values
 * to that set. The @StringDef lists every companion constant, so Android lint flags any annotated
 * parameter, field or return value given a string outside the list. A new event name must
 * therefore be added both as a constant below and to the value array.
 */
package com.garrero.utils.analytics

import androidx.annotation.StringDef
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_ADDITIONAL_INFO
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_ADD_MENU_ITEM
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_ATTEMPT_PURCHASE
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_Attempt_REORDER
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_CALL_RESTAURANT_CTA
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_CHANGE_LOCATION
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_CHANGE_ORDER_INFO
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_PURCHASE_FAILURE
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_PURCHASE_SUCCESS
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_START_CHECKOUT
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_START_ORDER
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_START_SESSION
import com.garrero.utils.analytics.AmplitudeEventType.Companion.AET_VIEW_SCREEN

/**
 * Without an argument, Kotlin's Retention keeps this annotation at runtime.
 */
@Retention
@StringDef(
    value = [
        AET_VIEW_SCREEN,
        AET_START_ORDER,
        AET_Attempt_REORDER,
        AET_START_CHECKOUT,
        AET_ATTEMPT_PURCHASE,
        AET_PURCHASE_SUCCESS,
        AET_PURCHASE_FAILURE,
        AET_ADDITIONAL_INFO,
        AET_ADD_MENU_ITEM,
        AET_CHANGE_LOCATION,
        AET_CHANGE_ORDER_INFO,
        AET_CALL_RESTAURANT_CTA,
        AET_START_SESSION
    ]
)
annotation class AmplitudeEventType {
    /**
     * These are const because annotation arguments must be compile-time constants, which is what
     * lets the StringDef array above import and list them.
     */
    companion object {
        const val AET_START_SESSION = "Start Session"
        const val AET_ADDITIONAL_INFO = "Additional Info"
        const val AET_VIEW_SCREEN = "View"
        const val AET_START_ORDER = "Start Order"
        const val AET_Attempt_REORDER = "Attempt Reorder"
        const val AET_START_CHECKOUT = "Start Checkout"
        const val AET_ATTEMPT_PURCHASE = "Attempt Purchase"
        const val AET_PURCHASE_SUCCESS = "Purchase Success"
        const val AET_PURCHASE_FAILURE = "Purchase Failure"
        const val AET_ADD_MENU_ITEM = "Add Menu Item"
        /**
         * The string text, not the constant name, is the value callers pass, so this constant
         * carries "Change Restaurant Location" rather than "Change Location".
         */
        const val AET_CHANGE_LOCATION = "Change Restaurant Location"
        const val AET_CHANGE_ORDER_INFO = "Change Order Info"
        const val AET_CALL_RESTAURANT_CTA = "Call Restaurant CTA"
    }
}
