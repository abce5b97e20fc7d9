package com.garrero.modules.order.confirmation.user

import android.view.View
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.google.android.gms.maps.MapView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserConfirmationFragmentTest {

    @Test
    fun trackOrderPollsTheStatusUntilCompleted() {
        val main = AppDriver.home()
        MemoryStorage.recentOrderId = AppDriver.placeOrder().id // as checkout does on success
        val clock = AppDriver.rxClock()
        // Clicks only after the frame is enabled, which follows storing the recent order id above.
        AppDriver.waitFor { main.findViewById<View>(R.id.home_reorder_frame).isEnabled }
        main.findViewById<View>(R.id.home_reorder_frame).performClick() // "Track order"
        val screen = AppDriver.screen<UserConfirmationFragment>(main)
        // Each attempt moves the Rx clock by one second so a timed poll can fire, then compares
        // the text, e.g. "Submitted" is expected as "Order Submitted".
        fun status(expected: String) = AppDriver.waitFor {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            AppDriver.text(screen, R.id.userconfirmation_order_status) == "Order $expected"
        }
        status("Submitted")
        assertEquals("Midtown", AppDriver.text(screen, R.id.userconfirmation_restaurant_name))
        BackendStandIn.advanceClock(3)
        status("Accepted")
        BackendStandIn.advanceClock(20)
        status("Completed")
        // Reaching Completed clears the stored recent order id.
        assertNull(MemoryStorage.recentOrderId)
    }

    @Test
    fun mapResumesWhenTheAppComesBackAndIsDestroyedWithTheScreen() {
        val main = AppDriver.home()
        MemoryStorage.recentOrderId = AppDriver.placeOrder().id
        AppDriver.waitFor { main.findViewById<View>(R.id.home_reorder_frame).isEnabled }
        main.findViewById<View>(R.id.home_reorder_frame).performClick() // "Track order"
        val screen = AppDriver.screen<UserConfirmationFragment>(main)
        // Keeps the engine view once it reports onResume, so later lifecycle calls can be read
        // from the same view.
        val engine = AppDriver.waitFor { // the map engine's view keeps the last lifecycle call of the map
            screen.requireView().findViewById<MapView>(R.id.userconfirmation_mapview).getChildAt(0)?.takeIf { it.tag == "onResume" }
        }
        // Going to the background and back must leave the map resumed again.
        AppDriver.backgroundAndBack()
        assertEquals("onResume", engine.tag)
        AppDriver.tap(screen, R.id.userconfirmation_close)
        // Closing the screen must end with onDestroy reaching the map.
        AppDriver.waitFor { engine.tag == "onDestroy" }
    }
}
