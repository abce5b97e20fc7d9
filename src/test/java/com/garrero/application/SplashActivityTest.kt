package com.garrero.application

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.main.MainActivity
import com.garrero.modules.onboarding.OnboardingActivity
import com.garrero.utils.storage.MemoryStorage
import com.google.firebase.FirebaseApp
import com.zalrofen.services.storage.SpStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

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
        // An empty title counts as not ready, so waitFor keeps idling until the header is bound
        // instead of comparing against a blank TextView.
        val name = AppDriver.waitFor { main.findViewById<TextView>(R.id.vrh_title)?.text?.toString()?.takeIf { it.isNotEmpty() } }
        assertEquals(restaurant.localeName, name)
    }

    @Test
    fun deniedLocationOpensMainOnce() {
        val app = RuntimeEnvironment.getApplication()
        SpStorage.saveOnboarding(app)
        // Firebase is started here as launch would, but no permissions are granted, so the splash
        // has to ask and lastRequestedPermission becomes non-null.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val asked = AppDriver.waitFor { shadowOf(splash).lastRequestedPermission }
        // the user denies location; the network state permission is granted without asking on a phone
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map {
            if (it == Manifest.permission.ACCESS_NETWORK_STATE) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray())
        val screens = mutableListOf<String>()
        // Only the first started activity is recorded here; the loop below keeps draining for
        // about 30 simulated seconds, so any second start would make the list longer than one.
        AppDriver.waitFor { shadowOf(splash).nextStartedActivity?.component?.let { screens.add(it.className) } }
        repeat(30) { // the time a location fix may take
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
            shadowOf(splash).nextStartedActivity?.component?.let { screens.add(it.className) }
        }
        assertEquals(listOf(MainActivity::class.java.name), screens)
    }

    @Test
    fun homeIsDestroyedWithItsActivity() {
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        val main = AppDriver.launch() as MainActivity
        AppDriver.screen<HomeFragment>(main)
        main.recreate() // the old Home is destroyed
        // waitFor { true } returns after one 100 ms idle, so the test passes as long as the
        // recreate and the tasks it posts run without throwing.
        AppDriver.waitFor { true }
    }

    @Test
    fun homeShowsTheRestaurantWithNoCompanyLoaded() {
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        val main = AppDriver.launch() as MainActivity
        // waitFor returns once the card is inflated; the parent is the frame that Home fills.
        val frame = AppDriver.waitFor { main.findViewById<FrameLayout>(R.id.home_restaurant_frame)?.getChildAt(0) }.parent as FrameLayout
        val card = frame.getChildAt(0)
        MemoryStorage.company = null
        MemoryStorage.invokeShoppingCartChangeObserver()
        // Clearing the company and firing the cart observer must make Home put a new view at index
        // 0 within 5 seconds; the old card object no longer counts.
        AppDriver.waitFor(5) { frame.getChildAt(0)?.takeIf { it !== card } }
    }
}
