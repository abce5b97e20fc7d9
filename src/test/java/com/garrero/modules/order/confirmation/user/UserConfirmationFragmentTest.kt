package com.garrero.modules.order.confirmation.user

import android.view.View
import android.widget.TextView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserConfirmationFragmentTest {

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun trackOrderPollsTheStatusUntilCompleted() {
        val main = AppDriver.home()
        MemoryStorage.recentOrderId = AppDriver.placeOrder().id // as checkout does on success
        val clock = AppDriver.rxClock()
        AppDriver.waitFor { main.findViewById<TextView>(R.id.home_reorder_button).text == main.getString(R.string.track_order) }
        main.findViewById<View>(R.id.home_reorder_frame).performClick()
        val screen = AppDriver.screen<UserConfirmationFragment>(main)
        fun status(expected: String) = AppDriver.waitFor {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            AppDriver.text(screen, R.id.userconfirmation_order_status) == expected
        }
        status("Order Submitted")
        assertEquals("Midtown", AppDriver.text(screen, R.id.userconfirmation_restaurant_name))
        BackendStandIn.advanceClock(3)
        status("Order Accepted")
        BackendStandIn.advanceClock(20)
        status("Order Completed")
        assertNull(MemoryStorage.recentOrderId)
    }
}
