/*
 * Builds the home-page card for one restaurant from a Restaurant and the current OrderOptions.
 * getView inflates the layout, fills in the name, address and next-open hours, and makes the
 * location frame clickable. It then hands the same root view to one finisher, chosen by the
 * restaurant's availability and the selected delivery type string. The pickup, curbside and
 * delivery finishers share one sequence: updatePill sets the pill icons and pill click, then the
 * pill text is set, its "for" word gets a font, and the start button is wired. Every other case
 * goes to getUnavailable, and each path returns the root view created in getView.
 */
package com.garrero.modules.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.garrero.R
import com.garrero.application.MyApplication
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.services.extensions.changeWordsFont
import com.zalrofen.services.extensions.getFulfillmentDateWithTime
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.utils.RestaurantUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

object HomeRestaurantView {

    /**
     * A view which shows Restaurant Information
     */
    fun getView(context: Context, viewGroup: ViewGroup,
                restaurant: Restaurant, orderOptions: OrderOptions,
                isSingleLocation : Boolean,
                isDeliveryOnly : Boolean? = false,
                listener : HomeRestaurantClickListener? = null): View {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false, so viewGroup only supplies layout params; the caller must add the
        // returned view itself.
        val rootView = inflater.inflate(R.layout.view_restaurant_homepage, viewGroup, false)

        val rName = rootView.findViewById<TextView>(R.id.vrh_title)
        rName.text = restaurant.localeName

        val rAddress = rootView.findViewById<TextView>(R.id.vrh_address)

        // isDeliveryOnly is nullable; only an explicit true takes the delivery-only address, while
        // null and false both show streetAddress1.
        if (isDeliveryOnly == true) {
            rAddress.text = RestaurantUtils.getRestaurantAddressForDeliveryOnly(restaurant)
        } else {
            rAddress.text = restaurant.address.streetAddress1
        }

        // Deal with the frame as a whole
        val frameView = rootView.findViewById<ConstraintLayout>(R.id.vrh_locationpicker_frame)
        // The whole frame forwards to onLocationClick; with a null listener the click does
        // nothing.
        frameView.setOnSafeClickListener {
            listener?.onLocationClick()
        }

        // Restaurant Open/Closed
        val isRestaurantOpen = RestaurantUtils.isRestaurantOpen(restaurant, orderOptions.selectedDeliveryType)
        // The next-open text is fetched only when the restaurant is closed; an open restaurant
        // yields "" and the hours view is set to GONE below.
        val hours = if (isRestaurantOpen) "" else
            RestaurantUtils.getRestaurantNextOpenHours(context, restaurant, orderOptions.selectedDeliveryType)
        val hView = rootView.findViewById<TextView>(R.id.vrh_hours)
        hView.text = hours
        // Visibility follows the text, not isRestaurantOpen, so a closed restaurant whose
        // next-open text is empty also hides the view.
        if (hours.isNotEmpty()) {
            hView.visibility = View.VISIBLE
        } else {
            hView.visibility = View.GONE
        }

        // Different ways to show when Store is available to start an order
        when(restaurant.state.isAvailable) {
            true -> {
                when(orderOptions.selectedDeliveryType) {
                    "pickup" -> {
                        return getPickup(context, rootView, restaurant, orderOptions, listener)
                    }
                    "curbside" -> {
                        return getCurbside(context, rootView, restaurant, orderOptions, listener)
                    }
                    "delivery" -> {
                        return getDelivery(context, rootView, restaurant, orderOptions, listener)
                    }
                    else -> {}
                }
            }
            false -> {}
        }

        return getUnavailable(context, rootView, restaurant, orderOptions)
    }

    /**
     * Store is UNAVAILABLE
     *
     */
    private fun getUnavailable(
        context: Context,
        rootView: View,
        restaurant: Restaurant,
        orderOptions: OrderOptions
    ): View {

        // Get the "Start Order" button for launching an Order
        val btnStartOrder = rootView.findViewById<MaterialButton>(R.id.vrh_start_order_button)
        // Hiding the start button leaves the unavailable state with no visible way to begin an
        // order from this card.
        btnStartOrder.visibility = View.GONE

        // Configure the pill to show the store is unavailable
        val pickupOrDelivery = rootView.findViewById<TextView>(R.id.vrh_pickup_or_delivery)
        // PE5 is applied to both the pill text and, below, the clock icon so they match.
        pickupOrDelivery.setTextColor(context.getColor(R.color.PE5))

        val pickupOrDeliveryFrame = rootView
            .findViewById<MaterialCardView>(R.id.vrh_pickup_or_delivery_frame)
        pickupOrDelivery.text = context.getString(R.string.fulfillmentOption_unavailable)

        // getDrawable may return null, hence the safe-call tint; a null drawable leaves the start
        // slot empty.
        val vClock = context.getDrawable(R.drawable.v_clock)
        vClock?.setTint(context.getColor(R.color.PE5))

        pickupOrDelivery.setCompoundDrawablesWithIntrinsicBounds(
            vClock, null, null, null)

        // Null is passed to setOnSafeClickListener for both the pill frame and the button, so this
        // path wires no HomeRestaurantClickListener callback.
        pickupOrDeliveryFrame.setOnSafeClickListener(null)

        btnStartOrder.setOnSafeClickListener(null)

        return rootView
    }

    /**
     * Decision for if "Pill" for choosing options should be shown
     */
    private fun updatePill(
        context: Context,
        rootView: View,
        restaurant: Restaurant,
        orderOptions: OrderOptions,
        viewListener: HomeRestaurantClickListener? = null
    ) {
        // Pill content
        // Please note, this pill is only active if more than one option is available
        val hasSingleAsapOption = restaurant.state.asapAvailability.size == 1

        // The pill is static only when there is exactly one ASAP option and no order-ahead option.
        // For example, ASAP size 1 with order-ahead empty gives a plain clock and no click. ASAP
        // size 2, or any order-ahead entry, gives the chevron and opens order options. ASAP size 0
        // with order-ahead empty also takes the else branch.
        if(hasSingleAsapOption && restaurant.state.orderAheadAvailability.isEmpty()) {
            val pickupOrDelivery = rootView.findViewById<TextView>(R.id.vrh_pickup_or_delivery)
            // This uses the resource-id overload, so the clock is untinted here, unlike the BA5
            // tint in the other branch.
            pickupOrDelivery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_clock, 0, 0, 0)
            val pickupOrDeliveryFrame = rootView.findViewById<MaterialCardView>(R.id.vrh_pickup_or_delivery_frame)
            pickupOrDeliveryFrame.setOnSafeClickListener(null)
        } else {
            // No selected time means an ASAP order and shows a clock; a scheduled time shows a
            // calendar.
            val vClock = when(orderOptions.selectedTime == null) {
                true -> context.getDrawable(R.drawable.v_clock)
                false -> context.getDrawable(R.drawable.v_calendar)
            }
            vClock?.setTint(context.getColor(R.color.BA5))
            val vChevron = context.getDrawable(R.drawable.v_arrow_down)
            // Set the pill text and chevron options differently
            val pickupOrDelivery = rootView.findViewById<TextView>(R.id.vrh_pickup_or_delivery)
            pickupOrDelivery.setCompoundDrawablesWithIntrinsicBounds(vClock, null, vChevron, null)
            val pickupOrDeliveryFrame = rootView.findViewById<MaterialCardView>(R.id.vrh_pickup_or_delivery_frame)
            pickupOrDeliveryFrame.setOnSafeClickListener {
                viewListener?.onOrderOptionsClick()
            }
        }
    }

    /**
     * Store is "PICKUP"
     */
    private fun getPickup(context: Context,
                          rootView: View,
                          restaurant: Restaurant,
                          orderOptions: OrderOptions,
                          viewListener : HomeRestaurantClickListener? = null): View {

        // updatePill only sets the drawables and the pill click, so the text set after it is not
        // overwritten.
        updatePill(context, rootView, restaurant, orderOptions, viewListener)

        // Pill Text
        val pickupOrDelivery = rootView.findViewById<TextView>(R.id.vrh_pickup_or_delivery)

        // A chosen time is formatted into the pickup format string; without one, RestaurantUtils
        // supplies the home-page text for the selected type. The format string comes from the
        // application context, while the fallback uses the passed context.
        val text =
            if (orderOptions.selectedTime != null) {
                String.format(MyApplication.appContext.getString(R.string.fulfillmentOption_pickup_for_variable),
                    orderOptions.selectedTime?.getFulfillmentDateWithTime())
            } else {
                RestaurantUtils.getHomePageDeliveryText(
                    context,
                    restaurant,
                    orderOptions.selectedDeliveryType
                )
            }
        pickupOrDelivery.text = text
        // getFont can return null; then the "for" word keeps the default font.
        ResourcesCompat.getFont(context,R.font.lato_regular)?.let {
            pickupOrDelivery.changeWordsFont(Triple("for", it, null))
        }

        // Get the "Start Order" button for launching an Order
        val btnStartOrder = rootView.findViewById<MaterialButton>(R.id.vrh_start_order_button)
        // Only this finisher and its curbside and delivery siblings give the button a start-order
        // action; getUnavailable hides it.
        btnStartOrder.setOnSafeClickListener {
            viewListener?.onStartOrderClick()
        }

        return rootView
    }

    /**
     * Store is "CURBSIDE": the same steps as getPickup, differing only in the format string used
     * when a time is selected.
     */
    private fun getCurbside(
        context: Context,
        rootView: View,
        restaurant: Restaurant,
        orderOptions: OrderOptions,
        viewListener: HomeRestaurantClickListener? = null
    ): View {

        updatePill(context, rootView, restaurant, orderOptions, viewListener)

        // Pill Text
        val curbsideOptions = rootView.findViewById<TextView>(R.id.vrh_pickup_or_delivery)

        // selectedTime is re-read with a safe call inside the branch even though the check just
        // passed.
        val text = if (orderOptions.selectedTime != null) {
            String.format(MyApplication.appContext.getString(R.string.fulfillmentOption_curbside_for_variable),
                orderOptions.selectedTime?.getFulfillmentDateWithTime())
        } else {
            RestaurantUtils.getHomePageDeliveryText(context, restaurant,
                orderOptions.selectedDeliveryType)
        }

        curbsideOptions.text = text
        ResourcesCompat.getFont(context,R.font.lato_regular)?.let {
            curbsideOptions.changeWordsFont(Triple("for", it, null))
        }

        // Get the "Start Order" button for launching an Order
        val btnStartOrder = rootView.findViewById<MaterialButton>(R.id.vrh_start_order_button)
        btnStartOrder.setOnSafeClickListener {
            viewListener?.onStartOrderClick()
        }

        return rootView
    }

    /**
     * Store is "DELIVERY"
     */
    private fun getDelivery(
        context: Context,
        rootView: View,
        restaurant: Restaurant,
        orderOptions: OrderOptions,
        viewListener: HomeRestaurantClickListener? = null
    ): View {

        // Called first, as in the other finishers, so the pill icons and click are set before the
        // text.
        updatePill(context, rootView, restaurant, orderOptions, viewListener)

        // Pill Text
        val pickupOrDelivery = rootView.findViewById<TextView>(R.id.vrh_pickup_or_delivery)

        // Same choice as pickup: a chosen time gives the delivery format string, and otherwise the
        // home-page text for the selected type.
        val text = if (orderOptions.selectedTime != null) {
            String.format(MyApplication.appContext.getString(R.string.fulfillmentOption_delivery_for_variable),
                orderOptions.selectedTime?.getFulfillmentDateWithTime())
        } else {
            RestaurantUtils.getHomePageDeliveryText(context, restaurant,
                orderOptions.selectedDeliveryType)
        }

        pickupOrDelivery.text = text
        ResourcesCompat.getFont(context,R.font.lato_regular)?.let {
            pickupOrDelivery.changeWordsFont(Triple("for", it, null))
        }

        // Get the "Start Order" button for launching an Order
        val btnStartOrder = rootView.findViewById<MaterialButton>(R.id.vrh_start_order_button)
        // A null viewListener leaves the button tappable but with no effect.
        btnStartOrder.setOnSafeClickListener {
            viewListener?.onStartOrderClick()
        }

        return rootView
    }

}
