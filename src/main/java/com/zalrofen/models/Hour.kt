package com.zalrofen.models

import android.content.Context
import android.text.format.DateFormat
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import java.io.Serializable
import java.util.Locale

/** Opening hours of one weekday ("monday"). */
class Hour : Serializable {
    var dow: String = ""
    var ranges: List<HourRange> = emptyList()

    /** set by its Restaurant, whose date it reads */
    @Transient
    var restaurant: Restaurant? = null

    val isTodayByDOW: Boolean
        get() = dow.equals((restaurant?.now() ?: LocalDateTime.now()).dayOfWeek.name, ignoreCase = true)

    /** One line per range, "9:00 AM - 9:00 PM", or "Closed". */
    fun getHours(context: Context): String {
        val format = DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a", Locale.US)
        return ranges.joinToString("\n") { "${it.startTime.format(format)} - ${it.endTime.format(format)}" }
            .ifEmpty { "Closed" }
    }
}

/** One opening range, "0900" to "2100" (local time of the restaurant). */
class HourRange(val start: String = "0000", val end: String = "2400") : Serializable {

    val startTime: LocalTime get() = parse(start) ?: LocalTime.MIDNIGHT
    val endTime: LocalTime get() = parse(end)?.takeIf { it != LocalTime.MIDNIGHT } ?: LocalTime.of(23, 59)

    private fun parse(time: String): LocalTime? =
        runCatching { LocalTime.parse(time, DateTimeFormatter.ofPattern("HHmm")) }.getOrNull()
}
