/*
 * Checks how BaseActivity handles the app going away and coming back, and the parent names passed
 * between screens. The process lifecycle is driven directly through ProcessLifecycleOwner's
 * LifecycleRegistry. The private backgroundTime field is set by reflection to fake how long the
 * app was away. Watcher is a minimal BaseActivity used to check that its lifecycle observer is
 * removed on destroy.
 */
package com.garrero.utils.navigation

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavOptions
import com.garrero.AppDriver
import com.garrero.application.SplashActivity
import com.garrero.modules.main.MainActivity
import com.garrero.modules.onboarding.OnboardingActivity
import com.garrero.utils.storage.MemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun comingBackAfterTheReloadIntervalRestartsTheApp() {
        val main = AppDriver.home(signedIn = false)
        MemoryStorage.clearShoppingCart()
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // One trip away: start, stop, back-date the departure by the given minutes, then start
        // again, where the absence is measured.
        fun away(minutes: Long) {
            // Starting first makes the stop that follows a real change of state.
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            // the app times the absence with the device clock: date the departure back
            BaseActivity::class.java.getDeclaredField("backgroundTime").apply { isAccessible = true }.set(main, LocalDateTime.now().minusMinutes(minutes))
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        away(1)
        // One minute away starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        away(31)
        // Thirty-one minutes away restarts through SplashActivity, so the interval lies above one
        // minute and at most 31.
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aScreenStartedByAnotherNamesItsOwnParent() {
        // Onboarding, itself started by the launcher, starts Home
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java,
            Intent().putExtra(ParentActivity.ACTIVITY_KEY, SplashActivity::class.java.simpleName)).setup().get()
        // The started intent must carry this activity's simple name as its parent.
        onboarding.startActivity(MainActivity::class.java, true)
        // The parent is whoever started the activity, not the launcher named in the onboarding
        // screen's own intent.
        assertEquals("OnboardingActivity", shadowOf(onboarding).nextStartedActivity.getStringExtra(ParentActivity.ACTIVITY_KEY))
    }

    /** A screen that watches the app going away and coming back, as MainActivity does. */
    class Watcher : BaseActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Adds this activity's observer to the process lifecycle, whose observer count the
            // last test reads.
            setupLifeCycleObserver()
        }
        /**
         * Both overrides are empty; only the observer matters here.
         */
        override fun onReloadRequired() {}
        override fun navigate(resId: Int, bundle: Bundle?, navOptions: NavOptions) {}
    }

    @Test
    fun aDestroyedScreenStopsWatchingTheAppComingBack() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Counts observers before the activity exists; taking it through to destroy must bring the
        // count back to this number.
        val watchers = process.observerCount
        Robolectric.buildActivity(Watcher::class.java).setup().pause().stop().destroy()
        assertEquals(watchers, process.observerCount)
    }
}
