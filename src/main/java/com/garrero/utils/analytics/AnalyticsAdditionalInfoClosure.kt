/*
 * Logs one Amplitude event named after the screen, with HQ ID and availability properties read
 * from MemoryStorage at invoke time and then overlaid by the caller's map; being a function over
 * AnkoAsyncContext, it can be passed as an Anko async block.
 */
package com.garrero.utils.analytics

import com.amplitude.api.Amplitude
import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.utils.RestaurantUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

class AnalyticsAdditionalInfoClosure(private val additionalProperties: Map<String, Any?>?, private val screenName: String) : (AnkoAsyncContext<Analytics>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Analytics>) {
        val eventProperties = hashMapOf<String, Any?>(
            AmplitudeProperty.AP_HQ_ID to MyApplication.appContext.getString(R.string.company_id),
            AmplitudeProperty.AP_HAS_DELIVERY to (MemoryStorage.selectedRestaurant?.let {
                RestaurantUtils.isAvailableNowForASAP(it, "delivery")
            } ?: false),
            // Cart's fulfillment method first, then the selected delivery type, else pickup
            AmplitudeProperty.AP_IS_OPEN to (MemoryStorage.selectedRestaurant?.let {
                RestaurantUtils.isAvailableNowForASAP(
                    it,
                    MemoryStorage.shoppingCart?.fulfillmentMethod
                        ?: MemoryStorage.shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"
                )
            } ?: false)
        )

        // Merged after the defaults, so a caller key such as AP_IS_OPEN replaces the computed
        // value; a null map leaves only the three defaults.
        additionalProperties?.let {
            eventProperties.putAll(it)
        }

        // The screen name comes first here, so screen "Menu" yields "Menu " followed by
        // AET_ADDITIONAL_INFO, the reverse of the view-screen event's order.
        Amplitude.getInstance().logEvent("$screenName ${AmplitudeEventType.AET_ADDITIONAL_INFO}", JSONObject(eventProperties))
    }
}
