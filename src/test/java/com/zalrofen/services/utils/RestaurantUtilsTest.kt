/*
 * Checks pickup slots, open state, opening-hours text, menu time and distance sorting in
 * RestaurantUtils against a fixed clock. Each test pins the shared clock with at(), and resetClock
 * clears it after the test so later tests use real time again.
 */
package com.zalrofen.services.utils

import com.google.android.gms.maps.model.LatLng
import com.zalrofen.models.Address
import com.zalrofen.models.Fulfilment
import com.zalrofen.models.FulfilmentDelivery
import com.zalrofen.models.Hour
import com.zalrofen.models.HourRange
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.extensions.convertDateToLocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.threeten.bp.Clock
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RestaurantUtilsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** Pickup hours per weekday, e.g. "friday" to ("0900" to "2100"); 2024-03-01 is a Friday. */
    private fun restaurant(vararg hours: Pair<String, Pair<String, String>>, leadTime: Int = 0) = Restaurant().apply {
        fulfillment = Fulfilment().apply {
            pickup = FulfilmentDelivery().apply {
                this.hours = hours.map { (day, range) -> Hour().apply { dow = day; ranges = listOf(HourRange(range.first, range.second)) } }
            }
        }
        orderAhead.isPickupAheadAvailable = true
        orderAhead.minLeadTime = leadTime
        // One day ahead limits the picker to today and tomorrow, which is why the date lists below
        // hold at most days 1 and 2.
        orderAhead.maxDays = 1
    }

    private fun at(time: String) {
        // The zone and clock are both UTC, so the parsed wall time is exactly what RestaurantUtils
        // sees as now.
        RestaurantUtils.clock = Clock.fixed(LocalDateTime.parse(time).toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
    }

    /**
     * Returns one list of times per day, with index 0 for today.
     */
    private fun slots(r: Restaurant) = RestaurantUtils.getTimePickerList(r, "pickup")

    @After
    fun resetClock() {
        // The clock is shared static state, so it is reset here to stop one test's fixed time
        // leaking into the next.
        RestaurantUtils.clock = null
    }

    @Test
    fun closingTime() {
        val r = restaurant("friday" to ("0900" to "2100"), "saturday" to ("1000" to "2000"), leadTime = 30)
        at("2024-03-01T20:00")
        // A 30-minute lead at 20:00 gives 20:30 as the first slot, and with a 21:00 close the last
        // slot is 20:45, so slots step by 15 minutes and end 15 minutes before closing.
        assertEquals(LocalDateTime.parse("2024-03-01T20:30"), slots(r)[0].first())
        assertEquals(LocalDateTime.parse("2024-03-01T20:45"), slots(r)[0].last())
        assertEquals(LocalDateTime.parse("2024-03-02T19:45"), slots(r)[1].last())
        assertEquals(listOf(1, 2), RestaurantUtils.getTimePickerDates(r, "pickup").map { it.date.dayOfMonth })
        // The fourth argument asks for the "Open until" text while open; without it an open
        // restaurant gives an empty string.
        assertEquals("Open until 9:00 PM", RestaurantUtils.getRestaurantNextOpenHours(context, r, "pickup", true))
        assertEquals("", RestaurantUtils.getRestaurantNextOpenHours(context, r, "pickup"))

        at("2024-03-01T20:59")
        assertTrue(RestaurantUtils.isRestaurantOpen(r, "pickup"))
        // Still open at 20:59, but 20:59 plus the 30-minute lead is past the 20:45 slot, so Friday
        // drops out of the dates.
        assertEquals(listOf(2), RestaurantUtils.getTimePickerDates(r, "pickup").map { it.date.dayOfMonth })

        at("2024-03-01T21:00")
        assertFalse(RestaurantUtils.isAvailableNowForASAP(r, "pickup"))
        assertEquals("Opens Sat at 10:00 AM", RestaurantUtils.getRestaurantNextOpenHours(context, r, "pickup"))
        val state = RestaurantUtils.getRestaurantState(r)
        // Closed now yet still orderable ahead, so the state is available with no ASAP methods.
        assertTrue(state.isAvailable && state.asapAvailability.isEmpty() && "pickup" in state.orderAheadAvailability)
        assertEquals(listOf("pickup"), state.availability)
        // The menu time is the next opening, Saturday at 10:00, in yyyyMMddHHmm form.
        assertEquals("202403021000", RestaurantUtils.getMenuTime(r, OrderOptions()))

        at("2024-03-02T08:00")
        // On the opening day itself, the text leaves out the weekday.
        assertEquals("Opens at 10:00 AM", RestaurantUtils.getRestaurantNextOpenHours(context, r, "pickup"))
    }

    @Test
    fun rangesAcrossMidnight() {
        // A range ending after midnight continues into Saturday: Friday's slots stop at 23:45,
        // Saturday's run from 00:00 to 01:45, and 02:00 itself counts as closed.
        val late = restaurant("friday" to ("1800" to "0200"))
        at("2024-03-01T23:00")
        assertEquals("Open until 2:00 AM", RestaurantUtils.getRestaurantNextOpenHours(context, late, "pickup", true))
        assertEquals(LocalDateTime.parse("2024-03-01T23:45"), slots(late)[0].last())
        assertEquals(LocalDateTime.parse("2024-03-02T00:00"), slots(late)[1].first())
        assertEquals(LocalDateTime.parse("2024-03-02T01:45"), slots(late)[1].last())
        at("2024-03-02T01:59")
        assertTrue(RestaurantUtils.isRestaurantOpen(late, "pickup"))
        at("2024-03-02T02:00")
        assertFalse(RestaurantUtils.isRestaurantOpen(late, "pickup"))

        // Both spellings of midnight must end Friday's range: open at 23:59, closed at 00:00, last
        // slot 23:45.
        listOf("2400", "0000").forEach { end ->
            val midnight = restaurant("friday" to ("1800" to end))
            at("2024-03-01T23:59")
            assertTrue(end, RestaurantUtils.isRestaurantOpen(midnight, "pickup"))
            at("2024-03-01T23:00")
            assertEquals(end, listOf(LocalDateTime.parse("2024-03-01T23:45")), slots(midnight).flatten().takeLast(1))
            assertEquals(end, "Open until 12:00 AM", RestaurantUtils.getRestaurantNextOpenHours(context, midnight, "pickup", true))
            at("2024-03-02T00:00")
            assertFalse(end, RestaurantUtils.isRestaurantOpen(midnight, "pickup"))
        }
    }

    @Test
    fun nearestFirst() {
        // This local at shadows the clock helper and builds a restaurant with only an id and
        // coordinates.
        fun at(id: String, lat: Double?, lng: Double?) = Restaurant().apply {
            this.id = id
            address = Address(latitude = lat, longitude = lng)
        }
        val list = listOf(at("far", 41.0, -87.0), at("none", null, null), at("near", 40.01, -75.01), at("mid", 40.5, -75.5))
        val sorted = RestaurantUtils.getSortedRestaurantLocations(list, SearchLocation(latLng = LatLng(40.0, -75.0)))
        // Sorted by distance from (40.0, -75.0); the restaurant without coordinates goes last.
        assertEquals(listOf("near", "mid", "far", "none"), sorted?.map { it.id })
        // With no search location, the input order is kept.
        assertEquals(listOf("far", "none", "near", "mid"), RestaurantUtils.getSortedRestaurantLocations(list, null)?.map { it.id })
        assertNull(RestaurantUtils.getSortedRestaurantLocations(null, SearchLocation(latLng = LatLng(40.0, -75.0))))
    }

    @Test
    fun aDateAloneConvertsToTheStartOfItsDay() {
        // A pattern without time fields is expected to give midnight of that date.
        assertEquals(LocalDateTime.of(2024, 3, 1, 0, 0), "20240301".convertDateToLocalDateTime("yyyyMMdd"))
        assertEquals(LocalDateTime.of(2024, 3, 1, 11, 30), "202403011130".convertDateToLocalDateTime("yyyyMMddHHmm"))
    }
}
