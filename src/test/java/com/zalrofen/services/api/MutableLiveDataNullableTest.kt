/*
 * Checks that the live data skips null values, and that destroying the observing activity removes
 * the observer and empties the class's private wrappers map.
 */
package com.zalrofen.services.api

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MutableLiveDataNullableTest {

    @Test
    fun nullIsNotDeliveredAndAnObserverOfADestroyedScreenIsLetGo() {
        val data = MutableLiveDataNullable<String>()
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val seen = arrayListOf<String>()
        data.observe(screen.get(), Observer { seen.add(it) })
        data.value = "a"
        data.value = null
        assertEquals(listOf("a"), seen)

        screen.pause().stop().destroy()
        assertFalse(data.hasObservers())
        // The map is read by reflection, so renaming the private field breaks this test even when
        // the behavior has not changed.
        val wrappers = MutableLiveDataNullable::class.java.getDeclaredField("wrappers").apply { isAccessible = true }.get(data)
        assertEquals(emptyMap<Any, Any>(), wrappers)
    }
}
