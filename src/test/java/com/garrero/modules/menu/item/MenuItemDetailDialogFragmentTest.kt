/*
 * Opens Lemonade from the menu as a guest and taps add before making the required choice. It
 * checks that the dialog stays open and the bag stays empty. It then picks "Light ice" and raises
 * the quantity. It waits for the add button to show the new total, adds the item, and checks the
 * cart line's quantity and modifier id. Last, it checks that the review-order button appears on
 * the menu.
 */
package com.garrero.modules.menu.item

import android.view.View
import com.garrero.AppDriver
import com.garrero.AppDriver.find
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.ui.views.SideTextButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J9: an item with a required choice is refused until it is chosen, then goes in the bag at the computed price
@RunWith(RobolectricTestRunner::class)
class MenuItemDetailDialogFragmentTest {

    @Test
    fun aRequiredChoiceIsAskedForThenTheItemIsAdded() {
        val main = AppDriver.home(signedIn = false)
        AppDriver.click(AppDriver.waitFor { main.findViewById<View>(R.id.vrh_start_order_button) })
        AppDriver.click(AppDriver.row(main.findViewById(R.id.menu_list), R.id.imb_title, "Lemonade"))

        val item = AppDriver.screen<MenuItemDetailDialogFragment>(main)
        val add = item.requireView().findViewById<SideTextButton>(R.id.menuitem_add)
        AppDriver.tap(item, R.id.menuitem_add)
        // Lets the refused add finish its work before checking that nothing changed.
        AppDriver.waitFor { true }
        assertNotNull(item.view)
        assertTrue(MemoryStorage.shoppingCart?.items.isNullOrEmpty())

        val list = item.requireView().findViewById<View>(R.id.menuitem_list)
        AppDriver.click(AppDriver.waitFor { list.find("Light ice") })
        // The "+" control raises the quantity from 1 to 2.
        AppDriver.click(AppDriver.waitFor { item.requireView().findViewById<View>(R.id.menuitem_quantity).find("+") })
        // The price is recomputed after each change, so the button text is awaited; this total
        // covers both units.
        AppDriver.waitFor { add.find("$6.00") }
        AppDriver.tap(item, R.id.menuitem_add)
        AppDriver.waitFor { item.view == null }
        // single throws if the cart holds anything other than exactly one line.
        val line = MemoryStorage.shoppingCart!!.items!!.single()
        assertEquals(2, line.quantity)
        // Modifiers are flattened across all categories, so the line must carry only the chosen
        // one.
        assertEquals(listOf("m132"), line.modifierCategories.flatMap { it.modifiers.orEmpty() })
        AppDriver.waitFor { main.findViewById<View>(R.id.menu_revieworder).visibility == View.VISIBLE }
    }
}
