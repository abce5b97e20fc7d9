/*
 * Checks that a past order's receipt, opened from the order history list, shows that order's
 * total. It also checks that the receipt's reorder button fills the cart with that order's single
 * item.
 */
package com.garrero.modules.order.receipt

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.navBarMenu.orderHistory.OrderHistoryFragment
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.extensions.convertToCurrency
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ReceiptFragmentTest {

    @Test
    fun pastOrderReceiptReordersItsItems() {
        val main = AppDriver.home()
        val order = AppDriver.placeOrder()
        BackendStandIn.advanceClock(20)
        AppDriver.navbar(main, R.string.order_history)
        val list = AppDriver.screen<OrderHistoryFragment>(main).requireView().findViewById<RecyclerView>(R.id.orderhistory_list)
        // Waits until a holder is bound at adapter position 1, since holders exist only after the
        // list lays them out.
        AppDriver.waitFor { list.findViewHolderForAdapterPosition(1) }.itemView.performClick() // under "Past orders"
        val receipt = AppDriver.screen<ReceiptFragment>(main)
        // The expected total is formatted with convertToCurrency, so a match also shows that this
        // order's receipt has loaded.
        AppDriver.waitFor { AppDriver.text(receipt, R.id.receipt_sv_total_value) == order.totalDue!!.convertToCurrency() }
        AppDriver.waitFor { receipt.requireView().findViewById<View>(R.id.receipt_reorder).takeIf { it.isEnabled } }.performClick()
        // Matches the cart by orderConfirmationId, so a cart left from before the reorder cannot
        // satisfy the wait.
        val cart = AppDriver.waitFor { MemoryStorage.shoppingCart?.takeIf { it.orderConfirmationId == order.id } }
        assertEquals("Classic Burger", cart.items!!.single().name)
    }
}
