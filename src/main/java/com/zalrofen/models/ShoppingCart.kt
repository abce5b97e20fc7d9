/*
 * Holds one order as it goes to and comes from the server in JSON: the restaurant and menu, the
 * cart lines, how the order is fulfilled and paid, and the totals, discounts, credits and errors
 * the server sends back. Every property has a default, so Moshi can build the cart from a body
 * that leaves fields out.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A body that omits items keeps the empty list; an explicit JSON null sets it to null, since the
 * property is nullable.
 */
data class ShoppingCart(
    @Json(name = "restaurant_id") var restaurantId: String? = null,
    @Json(name = "restaurant_menu_id") var restaurantMenuId: String? = null,
    /** menu time "yyyyMMddHHmm" */
    @Json(name = "cn_when") var cnWhen: String? = null,
    var meta: Meta? = null,
    @Json(name = "order_options") var orderOptions: OrderOptions? = null,
    var items: ArrayList<ShoppingCartItem>? = arrayListOf(),
    @Json(name = "fulfillment_method") var fulfillmentMethod: String? = null,
    @Json(name = "promo_code") var promoCode: String? = null,
    var customer: User? = null,
    @Json(name = "payment_method_id") var paymentMethodId: String? = null,
    @Json(name = "reorder_id") var reorderId: String? = null,
    @Json(name = "is_reorder") var isReorder: Boolean = false,
    @Json(name = "partial_reorder") var isPartialReorder: Boolean = false,
    @Json(name = "order_confirmation_id") var orderConfirmationId: String? = null,
    var tip: Double? = null,
    var subtotal: Double? = null,
    @Json(name = "sales_tax") var salesTax: Double? = null,
    @Json(name = "delivery_fee") var deliveryFee: Double? = null,
    @Json(name = "total_due") var totalDue: Double? = null,
    @Json(name = "misc_fee") var miscFee: MiscFee? = null,
    var discounts: List<Discount>? = null,
    var credits: List<Credit>? = null,
    var errors: List<Error>? = null
) : Serializable
