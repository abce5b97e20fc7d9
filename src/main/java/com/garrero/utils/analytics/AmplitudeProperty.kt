/*
 * Holds the property key texts for Amplitude events as string constants and turns them into an
 * annotation, so lint can flag a String annotated with AmplitudeProperty that gets any other
 * value. The closures in this package put these constants as keys into the map they turn into a
 * JSONObject, so Amplitude receives the string text, not the constant name. Each key is a const
 * val, so its text is inlined into every caller at compile time.
 */
package com.garrero.utils.analytics

import androidx.annotation.StringDef
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ADVANCED_ORDER_DATE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ASAP
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_BAG_PRICE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_BAG_SIZE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_CHANGE_INFO
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_CREDIT
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_CURBSIDE_VEHICLE_COLOR
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_CURBSIDE_VEHICLE_TYPE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_DELIVERY_FEE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_DISCOUNT
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_FAILURE_REASON_CODE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_HAS_DELIVERY
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_HQ_ID
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ISPARTIAL
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ISREORDER
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_IS_OPEN
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ITEM_PRICE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ITEM_QUANTITY
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_MENU_CATEGORY
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_MENU_ID
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_MENU_ITEM_HAS_PHOTO
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_MENU_ITEM_ID
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_MISC_FEE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ORDER_ID
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ORDER_TYPE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_ORIGINAL_ORDER_ID
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_PAYMENT_METHOD
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_PROMO_CODE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_RESTAURANT_CATEGORY
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_RESTAURANT_CITY
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_RESTAURANT_COUNTRY
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_RESTAURANT_ID
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_RESTAURANT_NAME
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_RESTAURANT_STATE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_SOURCE
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_TAX
import com.garrero.utils.analytics.AmplitudeProperty.Companion.AP_TIP

@Retention
@StringDef(
    value = [
        AP_ORDER_ID,
        AP_ORIGINAL_ORDER_ID,
        AP_ORDER_TYPE,
        AP_ADVANCED_ORDER_DATE,
        AP_ASAP,
        AP_FAILURE_REASON_CODE,
        AP_ISREORDER,
        AP_ISPARTIAL,
        AP_HQ_ID,
        AP_HAS_DELIVERY,
        AP_IS_OPEN,
        AP_RESTAURANT_ID,
        AP_RESTAURANT_NAME,
        AP_RESTAURANT_CATEGORY,
        AP_RESTAURANT_CITY,
        AP_RESTAURANT_STATE,
        AP_RESTAURANT_COUNTRY,
        AP_SOURCE,
        AP_MENU_ITEM_ID,
        AP_MENU_ID,
        AP_MENU_CATEGORY,
        AP_ITEM_QUANTITY,
        AP_ITEM_PRICE,
        AP_BAG_SIZE,
        AP_BAG_PRICE,
        AP_CHANGE_INFO,
        AP_CURBSIDE_VEHICLE_COLOR,
        AP_CURBSIDE_VEHICLE_TYPE,
        AP_MENU_ITEM_HAS_PHOTO,
        AP_CREDIT,
        AP_DELIVERY_FEE,
        AP_DISCOUNT,
        AP_MISC_FEE,
        AP_PAYMENT_METHOD,
        AP_PROMO_CODE,
        AP_TAX,
        AP_TIP
    ]
)
annotation class AmplitudeProperty {
    companion object {
        const val AP_ORDER_ID = "Order ID"
        const val AP_ORIGINAL_ORDER_ID = "Original Order ID"
        const val AP_ORDER_TYPE = "Order Type"
        /**
         * The constant name ends in DATE but its key text ends in DateTime; only the text reaches
         * Amplitude.
         */
        const val AP_ADVANCED_ORDER_DATE = "Advanced Order DateTime"
        const val AP_ASAP = "ASAP"
        const val AP_FAILURE_REASON_CODE = "Failure Reason Code"
        /**
         * These two key texts are camelCase, unlike the spaced title-case texts of the other keys;
         * keep their case exactly when editing.
         */
        const val AP_ISREORDER = "isReorder"
        const val AP_ISPARTIAL = "isPartial"
        /**
         * AnalyticsAdditionalInfoClosure and AnalyticsViewScreenClosure both fill this from the
         * company_id string resource before merging caller properties, so a caller map holding
         * this key replaces that value.
         */
        const val AP_HQ_ID = "HQ ID"
        /**
         * Named HAS_DELIVERY but sent as "Delivers Now"; AnalyticsAdditionalInfoClosure sets it to
         * whether the selected restaurant takes ASAP delivery now, and to false when no restaurant
         * is selected.
         */
        const val AP_HAS_DELIVERY = "Delivers Now"
        /**
         * AnalyticsAdditionalInfoClosure computes this for the cart's fulfillment method; like
         * AP_HAS_DELIVERY it is false without a selected restaurant.
         */
        const val AP_IS_OPEN = "Is Open"
        const val AP_RESTAURANT_ID = "Restaurant ID"
        const val AP_RESTAURANT_NAME = "Restaurant Name"
        const val AP_RESTAURANT_CATEGORY = "Restaurant Category"
        const val AP_RESTAURANT_CITY = "Restaurant City"
        const val AP_RESTAURANT_STATE = "Restaurant State"
        const val AP_RESTAURANT_COUNTRY = "Restaurant Country"
        /**
         * AnalyticsViewScreenClosure adds this only when its source argument is non-null, and a
         * caller map may still override it.
         */
        const val AP_SOURCE = "Source"
        const val AP_MENU_ITEM_ID = "Menu Item ID"
        const val AP_MENU_ID = "Menu ID"
        const val AP_MENU_CATEGORY = "Menu Category"
        const val AP_ITEM_QUANTITY = "Item Quantity"
        const val AP_ITEM_PRICE = "Item Price"
        const val AP_BAG_SIZE = "Bag Size"
        const val AP_BAG_PRICE = "Bag Price"
        /**
         * The constant is named CHANGE_INFO while its text reads "Changed Info".
         */
        const val AP_CHANGE_INFO = "Changed Info"
        const val AP_CURBSIDE_VEHICLE_COLOR = "Vehicle Color"
        const val AP_CURBSIDE_VEHICLE_TYPE = "Vehicle Type"
        const val AP_MENU_ITEM_HAS_PHOTO = "Has Menu Item Photo"
        const val AP_CREDIT = "Credit"
        const val AP_DELIVERY_FEE = "Delivery Fee"
        const val AP_DISCOUNT = "Discount"
        /**
         * The constant name is singular MISC_FEE, but its text is the plural "Misc Fees".
         */
        const val AP_MISC_FEE = "Misc Fees"
        const val AP_PAYMENT_METHOD = "Payment Method"
        const val AP_PROMO_CODE = "Promo Code"
        const val AP_TAX = "Tax"
        const val AP_TIP = "Tip"
    }
}
