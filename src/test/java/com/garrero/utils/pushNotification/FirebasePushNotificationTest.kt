package com.garrero.utils.pushNotification

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.order.confirmation.user.UserConfirmationFragment
import com.garrero.utils.storage.MemoryStorage
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FirebasePushNotificationTest {

    @Test
    fun orderStatusPushIsShownAndRefreshesTheConfirmation() {
        val main = AppDriver.home()
        val order = AppDriver.placeOrder()
        MemoryStorage.recentOrderId = order.id
        val clock = AppDriver.rxClock() // moved to the first poll only: then the push alone refreshes
        AppDriver.waitFor { main.findViewById<View>(R.id.home_reorder_frame).isEnabled }
        main.findViewById<View>(R.id.home_reorder_frame).performClick() // "Track order"
        val screen = AppDriver.screen<UserConfirmationFragment>(main)
        AppDriver.waitFor {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            AppDriver.text(screen, R.id.userconfirmation_order_status) == "Order Submitted"
        }
        // Accepts the order on the server first, so a refresh set off by the push finds the new
        // status.
        BackendStandIn.advanceClock(3)
        // The bundle carries the collapse key, the notification title and body under gcm.n keys,
        // and the order and user ids as data.
        Robolectric.setupService(FirebasePushNotification::class.java).onMessageReceived(RemoteMessage(bundleOf(
            "collapse_key" to "OrderStatus", "gcm.n.e" to "1", "gcm.n.title" to "Order update", "gcm.n.body" to "Your order was accepted.",
            "order_id" to order.id, "user_id" to MemoryStorage.user!!.id
        )))
        AppDriver.waitFor { AppDriver.text(screen, R.id.userconfirmation_order_status) == "Order Accepted" }
        // The dialog's mm_title view must hold the notification title.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.mm_title)?.text == "Order update" })
    }
}
