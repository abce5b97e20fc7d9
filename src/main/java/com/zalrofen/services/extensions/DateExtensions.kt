package com.zalrofen.services.extensions

import com.zalrofen.models.Day
import com.zalrofen.services.utils.RestaurantUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import java.util.Locale

/** Minutes a time-picker slot lasts ("11:00 AM - 11:15 AM"). */
internal const val TIME_SLOT_MINUTES = 15L

/**
 * Locale.US keeps month, weekday and AM/PM names in English whatever the device language.
 */
fun LocalDateTime.format(pattern: String): String =
    DateTimeFormatter.ofPattern(pattern, Locale.US).format(this)

/**
 * Null, not an exception, when the text does not match the pattern.
 */
fun String.convertToLocalDateTime(pattern: String): LocalDateTime? = try {
    LocalDateTime.parse(this, DateTimeFormatter.ofPattern(pattern, Locale.US))
} catch (e: DateTimeParseException) {
    null
}

/** A date, with or without its time: a date alone starts its day. */
fun String.convertDateToLocalDateTime(pattern: String): LocalDateTime? = try {
    // parseBest tries a date-time first, then a bare date. A pattern without hour fields gives a
    // LocalDate, which is taken at midnight.
    DateTimeFormatter.ofPattern(pattern, Locale.US).parseBest(this, LocalDateTime.FROM, LocalDate.FROM)
        .let { it as? LocalDateTime ?: (it as LocalDate).atStartOfDay() }
} catch (e: DateTimeParseException) {
    null
}

/** The cart's "when" (yyyyMMddHHmm): the chosen time, or the restaurant's now for ASAP. */
fun LocalDateTime?.getCnWhen(): String? = (this ?: RestaurantUtils.now()).format("yyyyMMddHHmm")

/** Hour-picker label: "11:00 AM - 11:15 AM" with [withEndTime], "11:00 AM" without it. */
fun LocalDateTime.convertLocalDateTimeToInterval(withEndTime: Boolean = false): String? =
    if (withEndTime) "${format("h:mm a")} - ${plusMinutes(TIME_SLOT_MINUTES).format("h:mm a")}"
    else format("h:mm a")

/** Date-picker label of the day: "Today", "Tomorrow" or "Tue, Mar 3", as Day.getTimePickerDate() shows it. */
fun LocalDateTime.convertToTimePickerDate(): String = Day(toLocalDate(), emptyList()).getTimePickerDate()

/** Order-options cell text for a scheduled time: "Tue, Mar 3, 11:30 AM". */
fun LocalDateTime.getDeliveryDate(): String = format("EEE, MMM d, h:mm a")

/**
 * "Tue, Mar 3 at 11:30 AM". Fulfilment times come in the restaurant's (the order's) local time,
 * so [isConvertToOrderTimeZone] leaves them as they are.
 */
fun LocalDateTime.getFulfillmentDateWithTime(isConvertToOrderTimeZone: Boolean = false): String =
    format("EEE, MMM d 'at' h:mm a")

/**
 * The date alone: "Tue, Mar 03", "Tue, Mar 3" with [isRemoveLeadingZero]; "Tuesday, March 3" when the
 * time is shown apart ([includeHoursMinuteSeparately]).
 */
fun LocalDateTime.getFulfillmentDateWithoutTime(
    isRemoveLeadingZero: Boolean = false,
    isConvertToOrderTimeZone: Boolean = false,
    includeHoursMinuteSeparately: Boolean = false
): String = format(
    when {
        // The full-name form wins over isRemoveLeadingZero when both are set.
        includeHoursMinuteSeparately -> "EEEE, MMMM d"
        isRemoveLeadingZero -> "EEE, MMM d"
        else -> "EEE, MMM dd"
    }
)
