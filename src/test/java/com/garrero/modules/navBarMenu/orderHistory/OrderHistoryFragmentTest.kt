/*
 * Places ten orders, moves the backend clock, and places one more. It then opens order history and
 * checks that a current section is followed by a past section, and that scrolling to the end loads
 * the next page.
 */
package com.garrero.modules.navBarMenu.orderHistory

import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.zalrofen.models.HeaderData
import com.zalrofen.models.OrderHistory
import com.zalrofen.services.ui.adapters.pagination.PaginationAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class OrderHistoryFragmentTest {

    @Test
    fun historySplitsCurrentFromPastAndLoadsTheNextPage() {
        val main = AppDriver.home()
        repeat(10) { AppDriver.placeOrder() }
        // Moving the clock here separates the ten earlier orders from the one placed next, which
        // the section headers depend on.
        BackendStandIn.advanceClock(20)
        val current = AppDriver.placeOrder()
        AppDriver.navbar(main, R.string.order_history)
        val list = AppDriver.screen<OrderHistoryFragment>(main).requireView().findViewById<RecyclerView>(R.id.orderhistory_list)
        val adapter = AppDriver.waitFor { list.adapter as PaginationAdapter<*>? }
        // mapNotNull keeps only positions that have an item, so the count excludes any position
        // without data.
        fun rows() = (0 until adapter.itemCount).mapNotNull { adapter.getItem(it) }
        // 12 rows are 1 current order, 9 past orders and 2 headers.
        AppDriver.waitFor { rows().size == 12 } // a page of 10 orders under 2 titles
        list.scrollToPosition(adapter.itemCount - 1)
        // Scrolling to the last row loads the next page, which adds the 11th order, for 13 rows.
        AppDriver.waitFor { rows().size == 13 }
        // The current section comes first and holds the order placed after the clock moved.
        assertEquals(listOf(main.getString(R.string.current_orders), current.id, main.getString(R.string.past_orders)),
            rows().take(3).map { (it as? HeaderData)?.data ?: (it as OrderHistory).id })
    }
}
