package com.zalrofen.models

import com.zalrofen.services.utils.RestaurantUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.io.Serializable
import java.util.Locale

/** A day open for ordering, its opening ranges, and `now` in the restaurant's time zone. */
class Day(
    val date: LocalDate,
    val ranges: List<HourRange>,
    val now: LocalDateTime = RestaurantUtils.now()
) : Serializable {

    /** "Today", "Tomorrow" or "Tue, Mar 3". */
    fun getTimePickerDate(): String = when (date) {
        now.toLocalDate() -> "Today"
        now.toLocalDate().plusDays(1) -> "Tomorrow"
        else -> date.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))
    }

    /** The slots of the day (RestaurantUtils' rules), at least `minLeadTime` minutes from now. */
    fun getSlots(minLeadTime: Int): List<LocalDateTime> = RestaurantUtils.slots(this, minLeadTime)

    /** The first time that can be ordered that day, e.g. "Tomorrow 11:00 AM". */
    fun getOrderOptionDeliveryText(fulfillmentType: String, minLeadTime: Int): String? =
        getSlots(minLeadTime).firstOrNull()?.let {
            "${getTimePickerDate()} ${it.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))}"
        }
}
