package com.zalrofen.services.utils

import android.content.Context
import android.location.Location
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.R
import com.zalrofen.models.Day
import com.zalrofen.models.Hour
import com.zalrofen.models.HourRange
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.models.RestaurantState
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.extensions.TIME_SLOT_MINUTES
import com.zalrofen.services.extensions.format
import com.zalrofen.services.extensions.getFulfillmentDateWithTime
import org.threeten.bp.Clock
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * Opening hours and ordering times. Hours are given per weekday as ranges "0900"-"2100" in the restaurant's
 * local time; a range may end after midnight ("1800"-"0200") or at midnight ("2400" or "0000").
 * A time-picker slot lasts [TIME_SLOT_MINUTES], must end by closing time and start at least
 * `orderAhead.minLeadTime` minutes from now.
 */
object RestaurantUtils {
    private val TYPES = listOf("pickup", "curbside", "delivery")
    private const val DAY_MINUTES = 24 * 60

    /** Fixes "now" (tests); null = the restaurant's clock. */
    internal var clock: Clock? = null

    private fun now(restaurant: Restaurant): LocalDateTime = clock?.let { LocalDateTime.now(it) } ?: restaurant.now()

    /** Now on the clock of the restaurant ordered from (the selected one): ASAP's time and the picker's "Today". */
    fun now(): LocalDateTime = MemoryStorage.selectedRestaurant?.let { now(it) } ?: LocalDateTime.now()

    private fun minutesOf(time: String): Int? =
        time.padStart(4, '0').let { t -> t.take(2).toIntOrNull()?.let { h -> t.drop(2).toIntOrNull()?.let { h * 60 + it } } }

    private fun hhmm(minutes: Int) = "${minutes / 60}".padStart(2, '0') + "${minutes % 60}".padStart(2, '0')

    private fun hoursOf(restaurant: Restaurant, fulfillmentType: String): List<Hour> =
        restaurant.fulfillment?.forType(fulfillmentType)?.hours.orEmpty()

    /** A weekday's ranges in minutes from its midnight, the end past the start (up to the next day). */
    private fun rangesOf(hours: List<Hour>, date: LocalDate): List<Pair<Int, Int>> =
        hours.filter { it.dow.equals(date.dayOfWeek.name, ignoreCase = true) }.flatMap { it.ranges }.mapNotNull { range ->
            val start = minutesOf(range.start) ?: return@mapNotNull null
            val end = minutesOf(range.end) ?: return@mapNotNull null
            start to if (end <= start) end + DAY_MINUTES else end
        }

    /** The ranges open on that calendar day: the part after midnight of the day before's, then its own up to "2400". */
    internal fun dayRanges(hours: List<Hour>, date: LocalDate): List<HourRange> =
        rangesOf(hours, date.minusDays(1)).filter { it.second > DAY_MINUTES }.map { HourRange("0000", hhmm(it.second - DAY_MINUTES)) } +
            rangesOf(hours, date).map { HourRange(hhmm(it.first), hhmm(minOf(it.second, DAY_MINUTES))) }

    /** The slots of [day] that end by closing time and start [minLeadTime] minutes from its `now` or later. */
    internal fun slots(day: Day, minLeadTime: Int): List<LocalDateTime> {
        val earliest = day.now.plusMinutes(minLeadTime.toLong())
        return day.ranges.flatMap { range ->
            val start = minutesOf(range.start) ?: 0
            val end = minutesOf(range.end) ?: 0
            (start..end - TIME_SLOT_MINUTES.toInt() step TIME_SLOT_MINUTES.toInt()).map { day.date.atStartOfDay().plusMinutes(it.toLong()) }
        }.filter { !it.isBefore(earliest) }.distinct().sorted()
    }

    private fun openRangeNow(restaurant: Restaurant, fulfillmentType: String): HourRange? {
        val now = now(restaurant)
        val minute = now.hour * 60 + now.minute
        return dayRanges(hoursOf(restaurant, fulfillmentType), now.toLocalDate())
            .firstOrNull { (minutesOf(it.start) ?: 0) <= minute && minute < (minutesOf(it.end) ?: 0) }
    }

    fun isRestaurantOpen(restaurant: Restaurant, fulfillmentType: String): Boolean =
        openRangeNow(restaurant, fulfillmentType) != null

    /** An ASAP order is taken while the fulfilment type is open. */
    fun isAvailableNowForASAP(restaurant: Restaurant, fulfillmentType: String): Boolean =
        isRestaurantOpen(restaurant, fulfillmentType)

    private fun isAheadAvailable(restaurant: Restaurant, fulfillmentType: String): Boolean = when (fulfillmentType) {
        "pickup" -> restaurant.orderAhead.isPickupAheadAvailable
        "curbside" -> restaurant.orderAhead.isCurbsideAheadAvailable
        "delivery" -> restaurant.orderAhead.isDeliveryAheadAvailable
        else -> false
    }

    /** Today and the next `orderAhead.maxDays` days that have a slot, when the type can be ordered ahead. */
    fun getTimePickerDates(restaurant: Restaurant, fulfillmentType: String): List<Day> {
        if (!isAheadAvailable(restaurant, fulfillmentType)) return emptyList()
        val now = now(restaurant)
        val hours = hoursOf(restaurant, fulfillmentType)
        return (0..restaurant.orderAhead.maxDays).map { now.toLocalDate().plusDays(it.toLong()) }
            .map { Day(it, dayRanges(hours, it), now) }
            .filter { slots(it, restaurant.orderAhead.minLeadTime).isNotEmpty() }
    }

    /** The slots of each day of [getTimePickerDates], index for index. */
    fun getTimePickerList(restaurant: Restaurant, fulfillmentType: String): ArrayList<ArrayList<LocalDateTime>> =
        getTimePickerDates(restaurant, fulfillmentType)
            .mapTo(ArrayList()) { ArrayList(slots(it, restaurant.orderAhead.minLeadTime)) }

    fun getRestaurantState(restaurant: Restaurant): RestaurantState {
        val asap = TYPES.filter { isAvailableNowForASAP(restaurant, it) }
        val ahead = TYPES.filter { getTimePickerDates(restaurant, it).isNotEmpty() }
        val availability = TYPES.filter { it in asap || it in ahead }
        return RestaurantState(availability.isNotEmpty(), availability, asap, ahead)
    }

    /** "pickup" when it is available, else the first available type. */
    fun getFulfillmentType(restaurant: Restaurant): String =
        restaurant.state.availability.let { if ("pickup" in it) "pickup" else it.firstOrNull() ?: "pickup" }

    /** The type is still offered, and a chosen time is still one of its slots. */
    fun isFulfillmentMethodValid(restaurant: Restaurant, orderOptions: OrderOptions): Boolean =
        orderOptions.selectedDeliveryType in restaurant.state.availability &&
            orderOptions.selectedTime.let { time ->
                time == null || getTimePickerList(restaurant, orderOptions.selectedDeliveryType).any { time in it }
            }

    /** The next time an order of that type can be for: now when open, else the first slot; null when none. */
    private fun nextOrderTime(restaurant: Restaurant, fulfillmentType: String): LocalDateTime? =
        if (isAvailableNowForASAP(restaurant, fulfillmentType)) now(restaurant)
        else getTimePickerList(restaurant, fulfillmentType).firstOrNull()?.firstOrNull()

    /** The cart's "when" (yyyyMMddHHmm): the chosen time, or the next time that can be ordered. */
    fun getMenuTime(restaurant: Restaurant, orderOptions: OrderOptions): String? =
        (orderOptions.selectedTime ?: nextOrderTime(restaurant, orderOptions.selectedDeliveryType))?.format("yyyyMMddHHmm")

    /** "Pickup for ASAP" while open, "Pickup for Tue, Mar 3 at 11:00 AM" for the first slot, or "Unavailable". */
    fun getHomePageDeliveryText(context: Context, restaurant: Restaurant, fulfillmentType: String): String {
        val time = when {
            isAvailableNowForASAP(restaurant, fulfillmentType) -> context.getString(R.string.asap)
            else -> nextOrderTime(restaurant, fulfillmentType)?.getFulfillmentDateWithTime()
                ?: return context.getString(R.string.fulfillmentOption_unavailable)
        }
        return context.getString(
            when (fulfillmentType) {
                "curbside" -> R.string.fulfillmentOption_curbside_for_variable
                "delivery" -> R.string.fulfillmentOption_delivery_for_variable
                else -> R.string.fulfillmentOption_pickup_for_variable
            }, time
        )
    }

    /**
     * Closed: "Opens at 11:00 AM" (today), "Opens Tue at 11:00 AM", or "Closed" without hours in the coming week.
     * Open: "Open until 9:00 PM" with [showOpenUntil], else "".
     */
    fun getRestaurantNextOpenHours(context: Context, restaurant: Restaurant, fulfillmentType: String, showOpenUntil: Boolean = false): String {
        val hours = hoursOf(restaurant, fulfillmentType)
        val now = now(restaurant)
        openRangeNow(restaurant, fulfillmentType)?.let { open ->
            if (!showOpenUntil) return ""
            var close = now.toLocalDate().atStartOfDay().plusMinutes((minutesOf(open.end) ?: 0).toLong())
            if (open.end == "2400") dayRanges(hours, close.toLocalDate()).firstOrNull { it.start == "0000" }?.let {
                close = close.plusMinutes((minutesOf(it.end) ?: 0).toLong())
            }
            return "Open until ${close.format("h:mm a")}"
        }
        val opening = (0..7L).asSequence().map { now.toLocalDate().plusDays(it) }.flatMap { date ->
            rangesOf(hours, date).map { date.atStartOfDay().plusMinutes(it.first.toLong()) }.sorted()
        }.firstOrNull { it.isAfter(now) } ?: return "Closed"
        return if (opening.toLocalDate() == now.toLocalDate()) "Opens at ${opening.format("h:mm a")}"
        else "Opens ${opening.format("EEE")} at ${opening.format("h:mm a")}"
    }

    /** The types the restaurant offers, "Pickup · Curbside · Delivery" (location list). */
    fun getFulfilmentTextForDetailsAPI(context: Context, restaurant: Restaurant): String? =
        TYPES.filter { hoursOf(restaurant, it).isNotEmpty() }.map {
            context.getString(
                when (it) {
                    "curbside" -> R.string.fulfillmentOption_curbside
                    "delivery" -> R.string.fulfillmentOption_delivery
                    else -> R.string.fulfillmentOption_pickup
                }
            )
        }.joinToString(" · ").ifEmpty { null }

    /** Where a delivery-only restaurant delivers from: "City, ST". */
    fun getRestaurantAddressForDeliveryOnly(restaurant: Restaurant): String =
        listOfNotNull(restaurant.address.city, restaurant.address.state).filter { it.isNotBlank() }.joinToString(", ")

    /** "Street, City" */
    fun getLocationPickerAddress(restaurant: Restaurant): String =
        listOfNotNull(restaurant.address.streetAddress1, restaurant.address.city).filter { it.isNotBlank() }.joinToString(", ")

    /** A new list, nearest to the search location first (those without coordinates last); unsorted without a location. */
    fun getSortedRestaurantLocations(restaurants: List<Restaurant>?, searchLocation: SearchLocation?): ArrayList<Restaurant>? {
        val list = ArrayList(restaurants ?: return null)
        val latLng = searchLocation?.latLng ?: return list
        val from = Location("search").apply {
            latitude = latLng.latitude
            longitude = latLng.longitude
        }
        list.sortBy { it.address.getDistanceFrom(from)?.toDouble() ?: Double.MAX_VALUE }
        return list
    }
}
