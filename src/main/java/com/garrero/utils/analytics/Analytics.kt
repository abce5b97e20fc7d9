/*
 * Reports ordering events to Amplitude from one shared object; most methods build a property map
 * from the shopping cart, selected restaurant and menu held in MemoryStorage, or from arguments
 * that default to them, and log it under a fixed event name. The order-stage methods repeat one
 * block of cart totals, restaurant location fields and availability flags, then add keys of their
 * own such as item details, vehicle data, payment method or failure code. Screen-view and
 * additional-info calls are handed to Anko's doAsync as closure objects instead of being logged
 * inline. The shouldStartOrder flag links startOrder to addMenuItemsToBag, and a successful
 * purchase is sent as an Amplitude revenue record rather than a plain event.
 */
package com.garrero.utils.analytics

import com.amplitude.api.Amplitude
import com.amplitude.api.Revenue
import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Order
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.extensions.format
import com.zalrofen.services.utils.RestaurantUtils
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * A Kotlin object, so its two mutable fields are shared process-wide by every caller; nothing here
 * synchronizes access to them.
 */
object Analytics {
    /**
     * Gate for startOrder: it logs only while this is true. Within this object it is only ever
     * written once, set to false at the end of addMenuItemsToBag, so after the first item is added
     * later startOrder calls log nothing unless the flag is set back to true elsewhere.
     */
    var shouldStartOrder = true
    var lastScreenName = ""
    fun startSession() {
        // The "HQ ID" value comes from the company_id string resource read through
        // MyApplication.appContext, the same lookup every order event below repeats, so that
        // context must be ready before this is called.
        Amplitude.getInstance().logEvent("Start Session", JSONObject(
                mapOf("HQ ID" to MyApplication.appContext.getString(R.string.company_id))
        ))
    }

    /**
     * Neither argument is checked here; screenName, the optional source and any extra properties
     * are passed unchanged to AnalyticsViewScreenClosure.
     */
    fun viewScreen(screenName: String, source: String? = null, additionalProperties: Map<String, Any>? = null) {
        // Anko's doAsync runs the task off the calling thread, so this returns at once and the
        // event is recorded later, not before viewScreen returns.
        doAsync(task = AnalyticsViewScreenClosure(screenName, source, additionalProperties))
    }


    /**
     * Same hand-off pattern as viewScreen, but through AnalyticsAdditionalInfoClosure; note the
     * closure takes the properties first and the screen name second, the reverse of this method's
     * parameter order.
     */
    fun additionalInfo(screenName: String, additionalProperties: Map<String, Any>? = null) {
        doAsync(task = AnalyticsAdditionalInfoClosure(additionalProperties, screenName))
    }

    /**
     * The default cart is read from MemoryStorage when each call is made, not once, because Kotlin
     * evaluates default arguments per call; passing null explicitly gives the same all-defaults
     * result as an empty storage slot.
     */
    fun startOrder(source: String, shoppingCart: ShoppingCart? = MemoryStorage.shoppingCart) {
        // Skipped entirely once addMenuItemsToBag has cleared the flag, so calling startOrder
        // after the first item is added logs no event at all.
        if (shouldStartOrder) {
            // Trace of the shared fallbacks: "Advanced Order DateTime" uses cnWhen if set, else
            // the selected time formatted as twelve digits yyyyMMddHHmm, else "ASAP". Bag Size
            // sums item quantities with null as 0, so quantities 2, null and 3 give 5. Order Type
            // takes fulfillmentMethod, else selectedDeliveryType, else "pickup"; "Is Open" passes
            // that same value to isAvailableNowForASAP and falls back to false when no restaurant
            // is selected.
            val properties = mapOf(
                    "Advanced Order DateTime" to (shoppingCart?.cnWhen ?: shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                    "Bag Price" to (shoppingCart?.subtotal ?: 0),
                    "Bag Size" to (shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                    "Credit" to (shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 }
                            ?: 0.0),
                    "Delivery Fee" to (shoppingCart?.deliveryFee ?: 0.0),
                    "Discount" to (shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 }
                            ?: 0.0),
                    "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                            ?: false),
                    "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                    "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, shoppingCart?.fulfillmentMethod
                            ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup") }
                            ?: false),
                    "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                    "Misc Fees" to (shoppingCart?.miscFee?.amount ?: 0.0),
                    "Order Type" to (shoppingCart?.fulfillmentMethod ?: shoppingCart?.orderOptions?.selectedDeliveryType
                            ?: "pickup"),
                    "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                    "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                    "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                    "Restaurant Category" to MemoryStorage.selectedRestaurant?.cuisines,
                    "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                    "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                    "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                    "Tax" to (shoppingCart?.salesTax ?: 0.0),
                    "Tip" to (shoppingCart?.tip ?: 0.0),
                    "Source" to source,
                    "Original Order ID" to shoppingCart?.reorderId,
                    "isReorder" to shoppingCart?.isReorder,
                    "isPartial" to shoppingCart?.isPartialReorder)
            // Wrapping the Kotlin map in JSONObject is what lets Amplitude accept the properties;
            // the keys become the property names shown in the Amplitude event.
            Amplitude.getInstance().logEvent("Start Order", JSONObject(properties))
        }
    }

    /**
     * Unlike the other order events, both the cart and the restaurant are required and non-null
     * here, so no MemoryStorage fallback applies to them; only the menu ID is still read from
     * MemoryStorage.
     */
    fun attemptReorder(shoppingCart: ShoppingCart, selectedRestaurant: Restaurant) {
        // "isReorder" is hard-coded to true and the order time is fixed to "ASAP" rather than read
        // from the cart. The restaurant City, Country, State and Name values have no "" fallback
        // here, so they may reach JSONObject as null where the other events send an empty string.
        val properties = mapOf(
                "Original Order ID" to shoppingCart.reorderId,
                "isReorder" to true,
                "isPartial" to shoppingCart.isPartialReorder,
                "Advanced Order DateTime" to "ASAP",
                "Bag Price" to (shoppingCart.subtotal ?: 0),
                "Bag Size" to (shoppingCart.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (shoppingCart.credits?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivery Fee" to (shoppingCart.deliveryFee ?: 0.0),
                "Discount" to (shoppingCart.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to RestaurantUtils.isAvailableNowForASAP(selectedRestaurant, "delivery"),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to RestaurantUtils.isAvailableNowForASAP(selectedRestaurant,
                        shoppingCart.fulfillmentMethod
                                ?: shoppingCart.orderOptions?.selectedDeliveryType ?: "pickup"),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (shoppingCart.miscFee?.amount ?: 0.0),
                "Order Type" to (shoppingCart.fulfillmentMethod
                        ?: shoppingCart.orderOptions?.selectedDeliveryType ?: "pickup"),
                "Restaurant City" to (selectedRestaurant.address?.city),
                "Restaurant Country" to (selectedRestaurant.address?.country),
                "Restaurant State" to (selectedRestaurant.address?.state),
                "Restaurant Category" to (selectedRestaurant.cuisines),
                "Restaurant Country" to (selectedRestaurant.address?.country),
                "Restaurant ID" to (selectedRestaurant.id ?: ""),
                "Restaurant Name" to (selectedRestaurant.name),
                "Tax" to (shoppingCart.salesTax ?: 0.0),
                "Tip" to (shoppingCart.tip ?: 0.0)
        )
        // Logged under "Attempt Reorder"; this method does not read or change shouldStartOrder, so
        // a reorder does not stop a later startOrder from logging.
        Amplitude.getInstance().logEvent("Attempt Reorder", JSONObject(properties))
    }

    /**
     * totalPrice is supplied by the caller and sent as "Item Price" unchanged; nothing here
     * multiplies it by the item's quantity or checks it against the cart.
     */
    fun addMenuItemsToBag(menuCategoryName: String, shoppingCartItem: ShoppingCartItem, totalPrice: Double, shoppingCart: ShoppingCart? = MemoryStorage.shoppingCart) {
        // The cart block matches startOrder; the last five keys describe the single added item.
        // "Has Menu Item Photo" is true only when menuItemUI is non-null and its image is
        // non-null, and a missing item ID or quantity becomes "" or 0.
        val properties = mapOf(
                "Advanced Order DateTime" to (shoppingCart?.cnWhen ?: shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                "Bag Price" to (shoppingCart?.subtotal ?: 0),
                "Bag Size" to (shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivery Fee" to (shoppingCart?.deliveryFee ?: 0.0),
                "Discount" to (shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, shoppingCart?.fulfillmentMethod
                        ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup") }
                        ?: false),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (shoppingCart?.miscFee?.amount ?: 0.0),
                "Order Type" to (shoppingCart?.fulfillmentMethod ?: shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"),
                "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to MemoryStorage.selectedRestaurant?.cuisines,
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                "Tax" to (shoppingCart?.salesTax ?: 0.0),
                "Tip" to (shoppingCart?.tip ?: 0.0),
                "Menu Category" to menuCategoryName,
                "Menu Item ID" to (shoppingCartItem.id ?: ""),
                "Has Menu Item Photo" to (shoppingCartItem.menuItemUI?.image != null),
                "Item Quantity" to (shoppingCartItem.quantity ?: 0),
                "Item Price" to totalPrice)
        // The event is logged before the flag below is cleared, so the first item added is always
        // reported whatever the flag held.
        Amplitude.getInstance().logEvent("Add Menu Item", JSONObject(properties))
        // After this, startOrder stays silent until shouldStartOrder is true again, which ties the
        // two events into a fixed order: "Start Order" can only appear before the first "Add Menu
        // Item".
        shouldStartOrder = false
    }

    /**
     * changedInfo is optional; when null, the "Changed Info" key is left out of the event rather
     * than sent as null.
     */
    fun changeOrderInfo(shoppingCart: ShoppingCart? = MemoryStorage.shoppingCart, changedInfo: ArrayList<String>? = null) {
        // Built with hashMapOf rather than mapOf because the map is mutated below; a mapOf result
        // is read-only. The vehicle type and colour come from the curbside options and stay null
        // for carts with no curbside vehicle.
        val properties = hashMapOf<String, Any?>(
                "Advanced Order DateTime" to (shoppingCart?.cnWhen ?: shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                "Bag Price" to (shoppingCart?.subtotal ?: 0),
                "Bag Size" to (shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivery Fee" to (shoppingCart?.deliveryFee ?: 0.0),
                "Discount" to (shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, shoppingCart?.fulfillmentMethod
                        ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup") }
                        ?: false),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (shoppingCart?.miscFee?.amount ?: 0.0),
                "Order Type" to (shoppingCart?.fulfillmentMethod ?: shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"),
                "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to MemoryStorage.selectedRestaurant?.cuisines,
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                "Tax" to (shoppingCart?.salesTax ?: 0.0),
                "Tip" to (shoppingCart?.tip ?: 0.0),
                "Vehicle Type" to shoppingCart?.orderOptions?.curbside?.vehicle?.vehicleType,
                "Vehicle Color" to shoppingCart?.orderOptions?.curbside?.vehicle?.color)
        // Adds the list only when one was given, so callers that pass nothing produce exactly the
        // base property set.
        if (changedInfo != null) {
            properties["Changed Info"] = changedInfo
        }
        Amplitude.getInstance().logEvent("Change Order Info", JSONObject(properties))
    }

    /**
     * Takes a restaurant, defaulting to the one in MemoryStorage, but still reads the order type
     * from MemoryStorage.shoppingCart, so the two can come from different sources if a caller
     * passes a restaurant that is not the stored one.
     */
    fun changeRestaurantLocation(selectedRestaurant: Restaurant? = MemoryStorage.selectedRestaurant) {
        // No cart totals are sent here. "Advanced Order DateTime" asks RestaurantUtils.getMenuTime
        // with the cart's order options, or a fresh OrderOptions when there is no cart; a null
        // restaurant or a null result both give "ASAP".
        val properties = hashMapOf<String, Any?>(
                "Advanced Order DateTime" to (if (selectedRestaurant != null)
                    RestaurantUtils.getMenuTime(selectedRestaurant, MemoryStorage.shoppingCart?.orderOptions
                            ?: OrderOptions()) ?: "ASAP"
                else "ASAP"),
                "Delivers Now" to (selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it,
                        MemoryStorage.shoppingCart?.fulfillmentMethod
                                ?: MemoryStorage.shoppingCart?.orderOptions?.selectedDeliveryType
                                ?: "pickup") } ?: false),
                "Order Type" to (MemoryStorage.shoppingCart?.fulfillmentMethod
                        ?: MemoryStorage.shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"),
                "Restaurant City" to (selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to (selectedRestaurant?.cuisines),
                "Restaurant Country" to (selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (selectedRestaurant?.name ?: ""))
        // Uses the same restaurant location and availability keys as the order events, so these
        // events can be compared by restaurant in Amplitude.
        Amplitude.getInstance().logEvent("Change Restaurant Location", JSONObject(properties))
    }

    /**
     * Sends exactly the shared cart and restaurant block with no keys of its own, so the "Start
     * Checkout" properties match those of "Start Order" apart from the source and reorder keys.
     */
    fun startCheckout(shoppingCart: ShoppingCart? = MemoryStorage.shoppingCart) {
        val properties = mapOf(
                "Advanced Order DateTime" to (shoppingCart?.cnWhen ?: shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                "Bag Price" to (shoppingCart?.subtotal ?: 0),
                "Bag Size" to (shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivery Fee" to (shoppingCart?.deliveryFee ?: 0.0),
                "Discount" to (shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, shoppingCart?.fulfillmentMethod
                        ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup") }
                        ?: false),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (shoppingCart?.miscFee?.amount ?: 0.0),
                "Order Type" to (shoppingCart?.fulfillmentMethod
                        ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup"),
                "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to (MemoryStorage.selectedRestaurant?.cuisines),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                "Tax" to (shoppingCart?.salesTax ?: 0.0),
                "Tip" to (shoppingCart?.tip ?: 0.0)
        )
        // Unlike startOrder, this is not gated by shouldStartOrder and logs on every call.
        Amplitude.getInstance().logEvent("Start Checkout", JSONObject(properties))
    }

    /**
     * Extends the shared block with promo code, card type, reorder markers and curbside vehicle
     * data; purchaseFailure sends the same set plus an order ID and failure code.
     */
    fun attemptPurchase(shoppingCart: ShoppingCart? = MemoryStorage.shoppingCart) {
        // Payment Method is read from the cart's customer billing card type, while purchaseSuccess
        // reads cardType from the order's billing instead; both fall back to "".
        val properties = hashMapOf<String, Any?>(
                "Advanced Order DateTime" to (shoppingCart?.cnWhen ?: shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                "Bag Price" to (shoppingCart?.subtotal ?: 0),
                "Bag Size" to (shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivery Fee" to (shoppingCart?.deliveryFee ?: 0.0),
                "Discount" to (shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, shoppingCart?.fulfillmentMethod
                        ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup") }
                        ?: false),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (shoppingCart?.miscFee?.amount ?: 0.0),
                "Order Type" to (shoppingCart?.fulfillmentMethod ?: shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"),
                "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to (MemoryStorage.selectedRestaurant?.cuisines),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                "Tax" to (shoppingCart?.salesTax ?: 0.0),
                "Tip" to (shoppingCart?.tip ?: 0.0),
                "Promo Code" to (shoppingCart?.promoCode ?: ""),
                "Payment Method" to (shoppingCart?.customer?.billing?.card?.type ?: ""),
                "Original Order ID" to shoppingCart?.reorderId,
                "isReorder" to shoppingCart?.isReorder,
                "isPartial" to shoppingCart?.isPartialReorder,
                "Vehicle Type" to shoppingCart?.orderOptions?.curbside?.vehicle?.vehicleType,
                "Vehicle Color" to shoppingCart?.orderOptions?.curbside?.vehicle?.color)
        // This event is sent before the result is known; purchaseSuccess or purchaseFailure is
        // expected to follow it with the outcome.
        Amplitude.getInstance().logEvent("Attempt Purchase", JSONObject(properties))
    }

    /**
     * Mixes two sources: prices, fees, tax, tip, promo code, payment method and order ID come from
     * the returned order, while bag size, credits, discounts, order time and reorder flags still
     * come from MemoryStorage.shoppingCart. If that cart has been cleared before this runs, those
     * fields fall back to 0, "ASAP" or null.
     */
    fun purchaseSuccess(order: Order) {
        // Order Type prefers the order's own fulfillmentMethod before the stored cart's values,
        // and "Promo Code" takes only the first discount's promoCode, so an order with two
        // discounts reports just the first code, or "" when there are none.
        val properties = hashMapOf<String, Any?>(
                "Advanced Order DateTime" to (MemoryStorage.shoppingCart?.cnWhen ?: MemoryStorage.shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                "Bag Price" to (order.subtotal ?: 0),
                "Bag Size" to (MemoryStorage.shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (MemoryStorage.shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivery Fee" to (order.deliveryFee ?: 0.0),
                "Discount" to (MemoryStorage.shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it,
                        MemoryStorage.shoppingCart?.fulfillmentMethod
                                ?: MemoryStorage.shoppingCart?.orderOptions?.selectedDeliveryType
                                ?: "pickup") } ?: false),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (order.miscFee?.amount ?: 0.0),
                "Order Type" to (order.fulfillmentMethod ?: MemoryStorage.shoppingCart?.fulfillmentMethod
                        ?: MemoryStorage.shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"),
                "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to (MemoryStorage.selectedRestaurant?.cuisines),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                "Tax" to (order.salesTax ?: 0.0),
                "Tip" to (order.tip ?: 0.0),
                "Promo Code" to (order.discounts?.firstOrNull()?.promoCode ?: ""),
                "Payment Method" to (order.customer?.billing?.cardType ?: ""),
                "Order ID" to order.id,
                "Original Order ID" to MemoryStorage.shoppingCart?.reorderId,
                "isReorder" to MemoryStorage.shoppingCart?.isReorder,
                "isPartial" to MemoryStorage.shoppingCart?.isPartialReorder,
                "Vehicle Type" to MemoryStorage.shoppingCart?.orderOptions?.curbside?.vehicle?.vehicleType,
                "Vehicle Color" to MemoryStorage.shoppingCart?.orderOptions?.curbside?.vehicle?.color)
        // The property map travels as event properties of a Revenue object instead of a separate
        // logEvent call, so this method produces one Amplitude revenue record rather than a named
        // event.
        val revenue = Revenue().apply {
            setEventProperties(JSONObject(properties))
            // Price is the order's totalDue with a 0.0 fallback, while the quantity is fixed at 1;
            // for a total of 25.0 the record shows one unit at 25.0, giving revenue 25.0.
            setPrice(order.totalDue ?: 0.0)
            setProductId(order.id)
            setQuantity(1)
        }
        // Sent with logRevenueV2, the Amplitude call that accepts a Revenue object.
        Amplitude.getInstance().logRevenueV2(revenue)
    }

    /**
     * orderId and failureCode come from the caller as given; the cart, defaulting to
     * MemoryStorage, provides all other values, just as in attemptPurchase.
     */
    fun purchaseFailure(orderId: String, failureCode: String, shoppingCart: ShoppingCart? = MemoryStorage.shoppingCart) {
        // Same key set as attemptPurchase plus "Order ID" and "Failure Reason Code", so a failed
        // attempt can be matched to its "Attempt Purchase" event by the shared cart fields.
        val properties = hashMapOf<String, Any?>(
                "Advanced Order DateTime" to (shoppingCart?.cnWhen ?: shoppingCart?.orderOptions?.selectedTime?.format("yyyyMMddHHmm") ?: "ASAP"),
                "Bag Price" to (shoppingCart?.subtotal ?: 0),
                "Bag Size" to (shoppingCart?.items?.sumBy { it.quantity ?: 0 } ?: 0),
                "Credit" to (shoppingCart?.credits?.sumByDouble { it.amount ?: 0.0 }
                        ?: 0.0),
                "Delivery Fee" to (shoppingCart?.deliveryFee ?: 0.0),
                "Discount" to (shoppingCart?.discounts?.sumByDouble { it.amount ?: 0.0 } ?: 0.0),
                "Delivers Now" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, "delivery") }
                        ?: false),
                "HQ ID" to MyApplication.appContext.getString(R.string.company_id),
                "Is Open" to (MemoryStorage.selectedRestaurant?.let { RestaurantUtils.isAvailableNowForASAP(it, shoppingCart?.fulfillmentMethod
                        ?: shoppingCart?.orderOptions?.selectedDeliveryType ?: "pickup") }
                        ?: false),
                "Menu ID" to (MemoryStorage.restaurantMenu?.id ?: ""),
                "Misc Fees" to (shoppingCart?.miscFee?.amount ?: 0.0),
                "Order Type" to (shoppingCart?.fulfillmentMethod ?: shoppingCart?.orderOptions?.selectedDeliveryType
                        ?: "pickup"),
                "Restaurant City" to (MemoryStorage.selectedRestaurant?.address?.city ?: ""),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant State" to (MemoryStorage.selectedRestaurant?.address?.state ?: ""),
                "Restaurant Category" to (MemoryStorage.selectedRestaurant?.cuisines),
                "Restaurant Country" to (MemoryStorage.selectedRestaurant?.address?.country ?: ""),
                "Restaurant ID" to (MemoryStorage.selectedRestaurant?.id ?: ""),
                "Restaurant Name" to (MemoryStorage.selectedRestaurant?.name ?: ""),
                "Tax" to (shoppingCart?.salesTax ?: 0.0),
                "Tip" to (shoppingCart?.tip ?: 0.0),
                "Promo Code" to (shoppingCart?.promoCode ?: ""),
                "Payment Method" to (shoppingCart?.customer?.billing?.card?.type ?: ""),
                "Order ID" to orderId,
                "Failure Reason Code" to failureCode,
                "Original Order ID" to shoppingCart?.reorderId,
                "isReorder" to shoppingCart?.isReorder,
                "isPartial" to shoppingCart?.isPartialReorder,
                "Vehicle Type" to shoppingCart?.orderOptions?.curbside?.vehicle?.vehicleType,
                "Vehicle Color" to shoppingCart?.orderOptions?.curbside?.vehicle?.color)
        // Sent as a normal event, not as a revenue record, so a failed purchase does not add to
        // Amplitude revenue totals.
        Amplitude.getInstance().logEvent("Purchase Failure", JSONObject(properties))
    }

    /**
     * The only property is the source string; unlike startSession and the order events, no HQ ID
     * is attached.
     */
    fun callCTA(@AmplitudeCallCTASource source: String) {
        Amplitude.getInstance().logEvent("Call Restaurant CTA", JSONObject(
                mapOf("Source" to source)
        ))
    }
}
