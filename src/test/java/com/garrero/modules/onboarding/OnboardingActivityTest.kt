package com.garrero.modules.onboarding

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.locationPicker.LocationPickerFragment
import com.garrero.modules.main.MainActivity
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.storage.SpStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    @Before
    fun setUp() = AppDriver.startBackend()

    @Test
    fun sharingLocationSelectsClosestRestaurantAndOpensHome() {
        // Onboarding isn't recorded, so launch opens OnboardingActivity.
        val onboarding = AppDriver.launch() as OnboardingActivity
        // The first tap moves on to the location page.
        onboarding.findViewById<TextView>(R.id.onboarding_button_1).performClick()
        val share = onboarding.getString(R.string.onboarding_location_share_location)
        AppDriver.waitFor { onboarding.findViewById<TextView>(R.id.onboarding_button_1).text == share }
        // Lets delayed main-looper work finish before a location is provided.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // the phone stands in Brooklyn, next to restaurant 102
        val lm = onboarding.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider must be enabled for the simulated fix to reach the app.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 40.70; longitude = -73.99 })
        // The second tap shares the location.
        onboarding.findViewById<TextView>(R.id.onboarding_button_1).performClick()

        val next = AppDriver.waitFor { shadowOf(onboarding).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // After pending work runs, no second activity start may follow.
        assertNull("home opens once", AppDriver.waitFor { true }.let { shadowOf(onboarding).nextStartedActivity })
        assertEquals("102", MemoryStorage.selectedRestaurant?.id)
        // Finishing onboarding records it, so later launches skip it.
        assertTrue(SpStorage.hasOnboarded(onboarding))
    }

    @Test
    fun skippingLocationOpensTheForcedLocationPickerWhosePickIsHomesRestaurant() {
        val onboarding = AppDriver.launch() as OnboardingActivity
        onboarding.findViewById<TextView>(R.id.onboarding_button_1).performClick()
        // Waits for the skip button to be shown before tapping it.
        AppDriver.click(AppDriver.waitFor { onboarding.findViewById<TextView>(R.id.onboarding_button_2).takeIf { it.isShown } })

        // Built from the started intent so MainActivity gets the same extras that open the forced
        // picker.
        val main = Robolectric.buildActivity(MainActivity::class.java, AppDriver.waitFor { shadowOf(onboarding).nextStartedActivity }).setup().get()
        val rows = AppDriver.screen<LocationPickerFragment>(main).requireView().findViewById<RecyclerView>(R.id.locationpicker_recyclerview)
        // Both rows must be bound; a null keeps the wait going. Rows are then keyed by title.
        val names = AppDriver.waitFor { (0..1).map { rows.findViewHolderForAdapterPosition(it)?.itemView ?: return@waitFor null } }
            .associateBy { it.findViewById<TextView>(R.id.irl_title).text.toString() }
        // The picker lists exactly these two restaurants.
        assertEquals(setOf("Midtown", "Dumbo"), names.keys)
        names.getValue("Dumbo").performClick()
        AppDriver.waitFor { AppDriver.screen<HomeFragment>(main).view?.findViewById<TextView>(R.id.vrh_title)?.text == "Dumbo" }
        // The picked restaurant becomes the selected one.
        assertEquals("102", MemoryStorage.selectedRestaurant?.id)
    }
}
