/*
 * Renders one OrderHistory row: bind fills the status label, restaurant name, comma-joined item
 * names and, outside release builds, the order id. It then hands off to exactly one of two private
 * helpers, chosen by item.shouldShowProgressBar. The helpers set the same views' visibility in
 * opposite ways, so each bind overwrites whatever layout a previous bind of this view left behind.
 * Views are looked up with findViewById on every bind rather than cached.
 */
package com.garrero.modules.navBarMenu.orderHistory

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.garrero.BuildConfig
import com.garrero.R
import com.zalrofen.models.OrderHistory
import com.zalrofen.services.extensions.getFulfillmentDateWithTime
import com.zalrofen.services.extensions.getFulfillmentDateWithoutTime
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.utils.OrderUtils

/**
 * itemListeners defaults to null, in which case rows are displayed but never wired for clicks.
 */
class OrderHistoryViewHolder(
    itemView: View,
    private val itemListeners: AdapterClickListener? = null,
) : BaseViewHolder<OrderHistory>(itemView, itemListeners) {

    companion object {
        /**
         * Layout resource that the ioh_ view ids used in bind come from.
         */
        const val layoutId = R.layout.item_order_history
    }

    override fun bind(item: OrderHistory, position: Int) {
        // set the order id. For testing purposes only.
        if (!BuildConfig.BUILD_TYPE.contains("release")) {
            itemView.findViewById<TextView>(R.id.ioh_qa_id).text = "#${item.id}"
            itemView.findViewById<TextView>(R.id.ioh_qa_id).visibility = View.VISIBLE
        }

        // Exact, case-sensitive match; a status such as "canceled" falls through to the
        // fulfillment-method label.
        if (item.status == "Canceled") {
            itemView.findViewById<TextView>(R.id.ioh_pickup_or_delivery).text =
                itemView.context.getString(R.string.order_status_cancelled)
            // Cancelled rows are coloured RE1, and the else branch sets BA5 back so a reused view
            // does not stay in the cancelled colour.
            itemView.findViewById<TextView>(R.id.ioh_pickup_or_delivery).setTextColor(itemView.context.getColor(R.color.RE1))
        }
        else {
            // Known methods map to localized strings; any other value is shown capitalized, e.g.
            // "takeout" becomes "Takeout", and a null method gives an empty label.
            itemView.findViewById<TextView>(R.id.ioh_pickup_or_delivery).text = when (item.fulfillmentMethod) {
                "pickup" -> itemView.context.getString(R.string.order_status_pickup)
                "curbside" -> itemView.context.getString(R.string.order_status_curbside)
                "delivery" -> itemView.context.getString(R.string.order_status_delivery)
                "dine_in" -> itemView.context.getString(R.string.order_status_dinein)
                else -> item.fulfillmentMethod?.capitalize() ?: ""
            }

            itemView.findViewById<TextView>(R.id.ioh_pickup_or_delivery).setTextColor(itemView.context.getColor(R.color.BA5))
        }

        itemView.findViewById<TextView>(R.id.ioh_restaurant_location).text = item.restaurant?.localeName ?: ""
        itemView.findViewById<TextView>(R.id.ioh_items).apply {
            val itemsList = item.itemsList
            // Names "Taco" and "Soda" give "Taco, Soda"; an empty list gives an empty string.
            text = itemsList.joinToString(separator = ", ") { it.name }
        }

        if (item.shouldShowProgressBar) showWithProgress(item) else showWithoutProgress(item)

        // Item click event.
        if (itemListeners != null) {
            // The position captured at bind time is what onClick receives.
            itemView.setOnSafeClickListener {
                itemListeners?.onClick(itemView, position)
            }
        }
    }

    private fun showWithProgress(item: OrderHistory) {
        val context = itemView.context

        // In progress mode the group is shown while the status label and date are hidden, the
        // inverse of showWithoutProgress.
        itemView.findViewById<Group>(R.id.ioh_progress_group).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.ioh_pickup_or_delivery).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.ioh_date).visibility = View.GONE

        // Order-ahead orders get the "scheduled" wording, others "estimated"; an unrecognized
        // method always falls back to the estimated pickup title, even for order-ahead orders.
        itemView.findViewById<TextView>(R.id.ioh_estimation_title).text = when(item.fulfillmentMethod) {
            "pickup" -> {
                if (item.isOrderAhead)
                    itemView.context.getString(R.string.fulfillmentOption_scheduled_pickup_time)
                else
                    itemView.context.getString(R.string.fulfillmentOption_estimated_pickup_time)
            }
            "curbside" -> {
                if (item.isOrderAhead)
                    itemView.context.getString(R.string.fulfillmentOption_scheduled_curbside_time)
                else
                    itemView.context.getString(R.string.fulfillmentOption_estimated_curbside_time)
            }
            "delivery" -> {
                if (item.isOrderAhead)
                    itemView.context.getString(R.string.fulfillmentOption_scheduled_delivery_time)
                else
                    itemView.context.getString(R.string.fulfillmentOption_estimated_delivery_time)
            }
            "dine_in" -> {
                if (item.isOrderAhead)
                    itemView.context.getString(R.string.fulfillmentOption_scheduled_dinein_time)
                else
                    itemView.context.getString(R.string.fulfillmentOption_estimated_dinein_time)
            }
            else -> itemView.context.getString(R.string.fulfillmentOption_estimated_pickup_time)
        }

        val fulfilmentTime = OrderUtils.getFulfilmentTimeText(context, item)
        // When no time text is available, the time and progress bar are left untouched, keeping
        // values from any earlier bind.
        if (fulfilmentTime != null) {
            itemView.findViewById<TextView>(R.id.ioh_estimation_time).text = fulfilmentTime

            // Max is set before progress, because ProgressBar clamps progress to the current max.
            itemView.findViewById<ProgressBar>(R.id.ioh_progressbar).max = OrderUtils.getProgressbarMax()
            itemView.findViewById<ProgressBar>(R.id.ioh_progressbar).progress = OrderUtils.getProgress(item)
        }
    }

    private fun showWithoutProgress(item: OrderHistory) {
        itemView.findViewById<Group>(R.id.ioh_progress_group).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.ioh_pickup_or_delivery).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.ioh_date).visibility = View.VISIBLE

        // Sets a calendar icon on the start side tinted PE5; the else branch clears all four
        // compound drawables so a reused view loses the icon.
        if (item.shouldShowCalendarIcon) {
            itemView.findViewById<TextView>(R.id.ioh_date).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.v_calendar,
                0,
                0,
                0
            )
            itemView.findViewById<TextView>(R.id.ioh_date).compoundDrawableTintList =
                itemView.context.resources.getColorStateList(R.color.PE5, null)
        }
        else {
            itemView.findViewById<TextView>(R.id.ioh_date).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }

        // Current orders show date and time, past orders only the date without a leading zero,
        // both in the order's time zone; a null fulfillment time leaves the date text empty.
        itemView.findViewById<TextView>(R.id.ioh_date).text = if (item.isCurrentOrder) {
            OrderUtils.getFulfillmentTime(item)?.getFulfillmentDateWithTime(isConvertToOrderTimeZone = true)
        }
        else {
            OrderUtils.getFulfillmentTime(item)?.getFulfillmentDateWithoutTime(isRemoveLeadingZero = true, isConvertToOrderTimeZone = true)
        }
    }
}
