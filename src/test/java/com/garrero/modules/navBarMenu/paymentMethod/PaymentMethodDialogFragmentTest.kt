/*
 * Tests the payment method dialog for a signed-in user. The first test opens the add-card form
 * from the list's first row and checks that save stays disabled for a bad card number and for a
 * past expiry. It then saves a valid card and swipes it away. The second checks that the list's
 * decorations do not pile up when the app goes to the background and comes back.
 */
package com.garrero.modules.navBarMenu.paymentMethod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.zalrofen.models.PaymentMethod
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.views.CustomEditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentMethodDialogFragmentTest {

    @Test
    fun checkedCardIsSavedThenRemoved() {
        val main = AppDriver.home()
        AppDriver.navbar(main, R.string.navbar_payment)
        val list = AppDriver.screen<PaymentMethodDialogFragment>(main).requireView().findViewById<RecyclerView>(R.id.payment_method_recyclerview)
        // Reads the adapter's backing list, which holds the saved cards.
        fun cards() = (list.adapter as NonPaginatedAdapterRecylerview<*>).list
        AppDriver.waitFor { list.findViewHolderForAdapterPosition(0) }.itemView.performClick() // "Add card"
        val form = AppDriver.screen<AddPaymentMethodDialogFragment>(main).requireView()
        // Save gets its listener only after the form is ready, so typing starts after that.
        val save = AppDriver.waitFor { form.findViewById<View>(R.id.add_payment_save).takeIf { it.hasOnClickListeners() } }
        fun type(id: Int, text: String) = form.findViewById<CustomEditText>(id).editText.setText(text)
        type(R.id.add_payment_cardnumber, "4242424242424241") // fails the Luhn check
        type(R.id.add_payment_expdate, "1299")
        type(R.id.add_payment_cvc, "123")
        type(R.id.add_payment_zipcode, "10001")
        // One invalid card number keeps save disabled while the other fields are valid.
        assertFalse(save.isEnabled)
        type(R.id.add_payment_expdate, "0120") // past
        type(R.id.add_payment_cardnumber, "4242424242424242")
        // A valid number is not enough while the expiry is in the past.
        assertFalse(save.isEnabled)
        type(R.id.add_payment_expdate, "1299")
        save.performClick()
        // singleOrNull returns null until exactly one card is listed, so waitFor waits for the
        // save.
        assertEquals("4242", (AppDriver.waitFor { cards().singleOrNull() } as PaymentMethod).lastFour)
        // Position 0 is the add row, so the saved card is swiped at position 1.
        AppDriver.swipe(list, 1)
        AppDriver.waitFor { cards().isEmpty() }
    }

    @Test
    fun cardListKeepsOneDividerAndSwipeHandlerWhenTheAppComesBack() {
        val main = AppDriver.home()
        AppDriver.navbar(main, R.string.navbar_payment)
        val screen = AppDriver.screen<PaymentMethodDialogFragment>(main)
        val list = screen.requireView().findViewById<RecyclerView>(R.id.payment_method_recyclerview)
        AppDriver.waitFor { list.findViewHolderForAdapterPosition(0) }
        // ItemTouchHelper is an ItemDecoration, so this count covers both the divider and the
        // swipe handler.
        val decorations = list.itemDecorationCount
        AppDriver.backgroundAndBack()
        // Coming back must not attach a second divider or swipe handler.
        assertEquals(decorations, list.itemDecorationCount)
    }
}
