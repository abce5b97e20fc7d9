/*
 * Full order detail that extends OrderHistory with the customer, items, money totals, fees,
 * discounts, credits and the cart for a re-order; every amount is a nullable Double.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

class Order : OrderHistory() {
    var errors: List<Error>? = null
    var customer: User? = null
    @Json(name = "delivery_instructions") var deliveryInstructions: String? = null
    var items: List<ShoppingCartItem> = emptyList()
    @Json(name = "item_total") var itemTotal: Double? = null
    var subtotal: Double? = null
    @Json(name = "sales_tax") var salesTax: Double? = null
    @Json(name = "delivery_fee") var deliveryFee: Double? = null
    var tip: Double? = null
    @Json(name = "total_due") var totalDue: Double? = null
    @Json(name = "misc_fee") var miscFee: MiscFee? = null
    var discounts: List<Discount>? = null
    var credits: List<Credit>? = null
    /** the cart of this order, for a re-order */
    @Json(name = "order_shopping_cart") var orderShoppingCart: ShoppingCart? = null
}

class Discount : Serializable {
    var amount: Double? = null
    @Json(name = "promo_code") var promoCode: String? = null
    var name: String? = null
    var description: String? = null
    /**
     * Read from is_membership; isMembership() just returns it.
     */
    @Json(name = "is_membership") var membership: Boolean = false

    fun isMembership() = membership
}

/**
 * A credit listed on an order, with a name, description and amount.
 */
class Credit : Serializable {
    var name: String? = null
    var description: String? = null
    var amount: Double? = null
}

/**
 * An extra fee with its label and amount.
 */
class MiscFee : Serializable {
    var label: String? = null
    var amount: Double? = null
}
