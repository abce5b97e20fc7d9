package com.garrero.application

import android.widget.TextView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.main.MainActivity
import com.garrero.modules.onboarding.OnboardingActivity
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.storage.SpStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = AppDriver.startBackend()

    @Test
    fun firstStartLoadsCompanyAndOpensOnboarding() {
        val screen = AppDriver.launch()
        assertTrue(screen is OnboardingActivity)
        assertEquals(2, MemoryStorage.company?.locations?.size)
    }

    @Test
    fun returningUserReachesHomeWithClosestRestaurant() {
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        val main = AppDriver.launch() as MainActivity
        val restaurant = MemoryStorage.selectedRestaurant!!
        val name = AppDriver.waitFor { main.findViewById<TextView>(R.id.vrh_title)?.text?.toString()?.takeIf { it.isNotEmpty() } }
        assertEquals(restaurant.localeName, name)
    }
}
