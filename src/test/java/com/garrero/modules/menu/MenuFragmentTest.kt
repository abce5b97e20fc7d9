/*
 * Tests the menu reached from home's start-order button. The first test stores a preference, waits
 * for the menu page, and scrolls past the disclaimer to check that the Burgers header is pinned.
 * It then taps the pinned header to open the category list and picks Sides, which should then be
 * the pinned header. The second test, as a guest, checks that a row that has asked its parent not
 * to intercept touches still opens the item's detail.
 */
package com.garrero.modules.menu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.main.MainActivity
import com.garrero.modules.menu.category.MenuCategoryDialogFragment
import com.garrero.modules.menu.item.MenuItemDetailDialogFragment
import com.zalrofen.services.storage.SpStorage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {

    @Before
    fun setUp() = AppDriver.startBackend()

    @Test
    fun startOrderShowsTheMenuAndACategoryPickedFromTheListComesToTheTop() {
        val ctx = RuntimeEnvironment.getApplication()
        SpStorage.saveOnboarding(ctx)
        // Written before launch so the app reads it at start.
        SpStorage.saveStringKey(ctx, "rsk", "101")
        val main = AppDriver.launch() as MainActivity
        val home = AppDriver.screen(main, HomeFragment::class.java)
        // The button exists before it can be used, so the test waits until it is also enabled.
        AppDriver.waitFor { home.view?.findViewById<View>(R.id.vrh_start_order_button)?.takeIf { it.isEnabled } }.performClick()

        val menu = AppDriver.screen(main, MenuFragment::class.java).requireView()
        val list = menu.findViewById<RecyclerView>(R.id.menu_list)
        // the disclaimer, then Burgers (2 items), Sides (2) and Drinks (1)
        AppDriver.waitFor { main.findViewById<ViewPager2>(R.id.main_viewpager).currentItem == 1 && list.adapter?.itemCount == 9 }
        val pinned = menu.findViewById<ViewGroup>(R.id.menu_magicalframe)
        // The bitmap takes the list's size, so the list must already be laid out, which the wait
        // above ensures.
        val screen = Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
        // the header is pinned while the list draws (Robolectric draws nothing by itself)
        fun pinnedTitle() = list.draw(screen).let { pinned.getChildAt(0)?.findViewById<TextView>(R.id.imh_title)?.text }
        // past the disclaimer, the Burgers header stays pinned on top
        list.scrollBy(0, list.getChildAt(0).height + 1)
        // Scrolling one pixel past the disclaimer's height moves it fully off screen, so the first
        // header is the one pinned.
        AppDriver.waitFor { pinnedTitle() == "Burgers" }
        // Tapping the pinned copy of the header, not a row in the list, opens the category dialog.
        pinned.getChildAt(0).performClick()

        val categories = AppDriver.screen(main, MenuCategoryDialogFragment::class.java).requireView()
        val rows = categories.findViewById<RecyclerView>(R.id.menucategory_list)
        // Position 1 in the category list is expected to be the second category.
        val sides = AppDriver.waitFor { rows.findViewHolderForAdapterPosition(1) }.itemView
        assertEquals("Sides", sides.findViewById<TextView>(R.id.imc_title).text)
        sides.performClick()
        // Picking a category scrolls the menu so that its header becomes the pinned one.
        AppDriver.waitFor { pinnedTitle() == "Sides" }
    }

    @Test
    fun aRowThatKeepsItsTouchesToItselfLeavesTheMenuWorking() {
        val main = AppDriver.home(signedIn = false)
        AppDriver.click(AppDriver.waitFor { main.findViewById<View>(R.id.vrh_start_order_button) })
        val list = main.findViewById<RecyclerView>(R.id.menu_list)
        val row = AppDriver.row(list, R.id.imb_title, "Lemonade") as ViewGroup
        // as a scrolling child of a row does while a finger drags it
        row.requestDisallowInterceptTouchEvent(true)
        // The click must still reach the row after it has disallowed interception.
        AppDriver.click(row)
        // screen waits for the detail dialog, and the test passes only if it opens.
        AppDriver.screen(main, MenuItemDetailDialogFragment::class.java)
    }
}
