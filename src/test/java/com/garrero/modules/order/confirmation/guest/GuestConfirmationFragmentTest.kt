package com.garrero.modules.order.confirmation.guest

import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Phone
import com.zalrofen.models.User
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GuestConfirmationFragmentTest {

    @Test
    fun guestConfirmationPollsTheStatus() {
        // Clears any stored user so that the order is placed and shown as a guest's.
        MemoryStorage.user = null
        val main = AppDriver.home(signedIn = false)
        val order = AppDriver.placeOrder(User(firstName = "Ada", lastName = "Lovelace", email = "ada@example.test", phone = Phone("2125550111")))
        val clock = AppDriver.rxClock()
        main.navigate(R.id.guestConfirmationFragment, GuestConfirmationFragment.getBundle(order, MemoryStorage.selectedRestaurant)) // as checkout does
        val screen = AppDriver.screen<GuestConfirmationFragment>(main)
        AppDriver.waitFor { AppDriver.text(screen, R.id.guestconfirmation_order_status) == "Order Submitted" }
        BackendStandIn.advanceClock(20)
        AppDriver.waitFor {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            AppDriver.text(screen, R.id.guestconfirmation_order_status) == "Order Completed"
        }
    }
}
