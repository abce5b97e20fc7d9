package com.garrero.utils.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garrero.AppDriver
import com.garrero.application.SplashActivity
import com.garrero.utils.storage.MemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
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
        fun away(minutes: Long) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            // the app times the absence with the device clock: date the departure back
            BaseActivity::class.java.getDeclaredField("backgroundTime").apply { isAccessible = true }.set(main, LocalDateTime.now().minusMinutes(minutes))
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        away(1)
        assertNull(shadowOf(main).nextStartedActivity)
        away(31)
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
