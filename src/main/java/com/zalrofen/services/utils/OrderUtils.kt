package com.zalrofen.services.utils

import android.content.Context
import com.zalrofen.models.OrderHistory
import com.zalrofen.services.extensions.convertToLocalDateTime
import com.zalrofen.services.extensions.format
import org.threeten.bp.LocalDateTime

object OrderUtils {
    private const val PROGRESS_MAX = 100

    fun getProgressbarMax(): Int = PROGRESS_MAX

    /** A third when submitted, two when accepted, all when completed. */
    fun getProgress(order: OrderHistory): Int = when (order.status) {
        "Submitted" -> PROGRESS_MAX / 3
        "Accepted" -> PROGRESS_MAX * 2 / 3
        "Completed" -> PROGRESS_MAX
        else -> 0
    }

    /** The estimated arrival (delivery) or pickup time, else when the order was placed. */
    fun getFulfillmentTime(order: OrderHistory): LocalDateTime? = order.fulfillmentTimes?.run {
        (estimatedArrival ?: estimatedPickup ?: createdAt)?.convertToLocalDateTime("yyyyMMddHHmm")
    }

    /** "12:30 PM" */
    fun getFulfilmentTimeText(context: Context, order: OrderHistory): String? = getFulfillmentTime(order)?.format("h:mm a")

    /** A current order shows its progress when it is ASAP or for today; one scheduled for a later day shows a calendar. */
    fun checkForProgressAndCalendarIcon(order: OrderHistory) {
        val inProgress = order.isCurrentOrder && order.status in listOf("Submitted", "Accepted")
        order.shouldShowProgressBar = inProgress &&
            (!order.isOrderAhead || getFulfillmentTime(order)?.toLocalDate() == (order.restaurant?.now() ?: LocalDateTime.now()).toLocalDate())
        order.shouldShowCalendarIcon = inProgress && !order.shouldShowProgressBar
    }
}
