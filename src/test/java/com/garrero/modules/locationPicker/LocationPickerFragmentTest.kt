/*
 * Drives the location picker that opens from home's restaurant card. Before each test, setUp
 * starts the backend, saves onboarding and launches MainActivity. openPickerRows opens the picker
 * and waits until two rows exist, and row finds one of those rows by its title. The tests cover
 * choosing the restaurant that is not selected, opening a restaurant's weekly hours, and
 * recreating the activity while the hours screen sits in the back stack with no view.
 */
package com.garrero.modules.locationPicker

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.locationPicker.restaurantInfo.RestaurantInfoFragment
import com.garrero.modules.main.MainActivity
import com.garrero.modules.navBarMenu.orderHistory.OrderHistoryFragment
import com.garrero.utils.storage.MemoryStorage
import com.google.android.material.tabs.TabLayout
import com.zalrofen.services.storage.SpStorage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationPickerFragmentTest {

    /**
     * JUnit makes a new instance for each test, so setUp sets this again every time.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AppDriver.startBackend()
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        // launch returns a plain Activity; the cast fails at once if the app starts on some other
        // screen.
        main = AppDriver.launch() as MainActivity
    }

    /** Home's restaurant card opens the picker; its map comes up and the list shows the restaurants. */
    private fun openPickerRows(): RecyclerView {
        val home = AppDriver.screen(main, HomeFragment::class.java)
        // waitFor retries until home's view holds the card and returns the view, which is
        // non-null, so the click needs no null check.
        AppDriver.waitFor { home.view?.findViewById<View>(R.id.vrh_locationpicker_frame) }.performClick()
        val picker = AppDriver.screen(main, LocationPickerFragment::class.java)
        val rows = picker.requireView().findViewById<RecyclerView>(R.id.locationpicker_recyclerview)
        // Waiting for the holder at position 1 makes sure both rows are laid out, which row
        // depends on.
        AppDriver.waitFor { rows.findViewHolderForAdapterPosition(1) }
        return rows
    }

    /**
     * Only positions 0 and 1 are searched. A missing holder throws from the !!, and a title found
     * in neither row throws NoSuchElementException from first.
     */
    private fun row(rows: RecyclerView, name: String) = (0..1).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
        .first { it.findViewById<TextView>(R.id.irl_title).text == name }

    @Test
    fun pickingTheOtherRestaurantMakesItTheSelectedOneOnHome() {
        // Takes the first location whose id differs from the selected one, so the pick is a real
        // change.
        val other = MemoryStorage.company!!.locations!!.first { it.id != MemoryStorage.selectedRestaurant!!.id }
        row(openPickerRows(), other.localeName!!).performClick()
        val home = AppDriver.screen(main, HomeFragment::class.java)
        // Home's title updates after the pick, so the test waits for it instead of asserting right
        // away.
        AppDriver.waitFor { home.requireView().findViewById<TextView>(R.id.vrh_title)?.text == other.localeName }
        assertEquals(other.id, MemoryStorage.selectedRestaurant?.id)
    }

    @Test
    fun viewHoursShowsWeeklyPickupAndDeliveryHours() {
        row(openPickerRows(), "Midtown").findViewById<View>(R.id.irl_view_hours).performClick()
        val info = AppDriver.screen(main, RestaurantInfoFragment::class.java).requireView()
        // The pager gets its adapter only when the hours are ready, so pages are read only after
        // the adapter is non-null.
        val pager = AppDriver.waitFor { info.findViewById<ViewPager>(R.id.restaurantinfo_viewpager).takeIf { it.adapter != null } }
        assertEquals("Midtown", info.findViewById<TextView>(R.id.restaurantinfo_title).text)
        val tabs = info.findViewById<TabLayout>(R.id.restaurantinfo_tablayout)
        assertEquals(listOf("Pickup", "Delivery"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // the pickup page lists the week; the user scrolls down to Sunday
        val week = pager.getChildAt(0) as RecyclerView
        // Only rows that are laid out have holders, so the list is scrolled to index 6, the
        // seventh day, before that holder is looked up.
        week.scrollToPosition(6)
        val sunday = AppDriver.waitFor { week.findViewHolderForAdapterPosition(6) }.itemView
        assertEquals("Sunday", sunday.findViewById<TextView>(R.id.irih_weekday).text)
        // The expected text shows hours that cover the whole day.
        assertEquals("12:00 AM - 11:59 PM", sunday.findViewById<TextView>(R.id.irih_weekday_hours).text)
    }

    @Test
    fun restaurantInfoUnderAnotherScreenOutlivesRecreation() {
        row(openPickerRows(), "Midtown").findViewById<View>(R.id.irl_view_hours).performClick()
        val info = AppDriver.screen(main, RestaurantInfoFragment::class.java)
        // Going to order history covers the info screen, and its view is destroyed while the
        // fragment stays in the back stack.
        main.navigate(R.id.orderHistoryFragment, OrderHistoryFragment.getBundle("Side menu"))
        AppDriver.waitFor { info.view == null }
        main.recreate() // saves the state of the info screen, which has no view now
        // The test has no assertion; it passes if neither recreate nor this last wait throws.
        AppDriver.waitFor { true }
    }
}
