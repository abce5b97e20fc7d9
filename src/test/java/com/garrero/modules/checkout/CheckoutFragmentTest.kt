package com.garrero.modules.checkout

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.checkout.itemExpiredDialog.ItemExpiredDialogFragment
import com.garrero.modules.checkout.promoCodeDialog.PromoCodeDialogFragment
import com.garrero.modules.locationSearchDialog.LocationSearchDialogFragment
import com.garrero.modules.main.MainActivity
import com.garrero.modules.mainViewPager.MainViewPagerFragment
import com.garrero.modules.menu.MenuFragment
import com.garrero.modules.menu.item.MenuItemDetailDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.SelectPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.savedAddresses.addAddress.ConfirmAddressDialogFragment
import com.garrero.modules.order.confirmation.guest.GuestConfirmationFragment
import com.garrero.modules.order.confirmation.user.UserConfirmationFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.viewModels.CustomerViewModel
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.zalrofen.models.Authentication
import com.zalrofen.models.Order
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.ui.views.CustomSwitch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CheckoutFragmentTest {

    /**
     * The MainActivity launched in setUp; shown, reviewBag and the Google Pay results all go
     * through it.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AppDriver.startBackend()
        // MemoryStorage lives for the whole test process, so the user, cart and restaurant are
        // cleared before the app is launched again.
        MemoryStorage.logout()
        MemoryStorage.shoppingCart = null
        MemoryStorage.selectedRestaurant = null
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        main = AppDriver.launch() as MainActivity
    }

    @Test
    fun guestIsStoppedByUnknownPromoAndEmptyNameThenPlacesOrder() {
        // ASAP, as Order options offers it, makes an order that is not scheduled
        click(main.findViewById(R.id.vrh_pickup_or_delivery_frame))
        click(shown<OrderOptionDialogFragment>().v(R.id.orderoptions_set_button))
        val checkout = openCheckout()
        click(checkout.v(R.id.checkout_promo))
        val promo = shown<PromoCodeDialogFragment>()
        promo.v<EditText>(R.id.promocode_edittext).setText("NOPE")
        click(promo.v(R.id.promocode_button))
        // The error view is in the layout from the start but hidden, so the wait is on isShown
        // rather than on finding it.
        val error = AppDriver.waitFor { promo.v<TextView>(R.id.promocode_error).takeIf { it.isShown } }
        assertEquals("The promo code NOPE is invalid", error.text.toString())
        // The back key closes the promo dialog, which puts checkout back on top for the later
        // shown call.
        promo.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

        // zip pairs each guest field id with its text; the first name is left empty to trigger the
        // required-field check.
        val fields = listOf(R.id.checkout_guest_firstname, R.id.checkout_guest_lastname, R.id.checkout_guest_email, R.id.checkout_guest_phone)
            .zip(listOf("", "Lovelace", "ada@example.com", "2125550123")).map { (id, text) ->
                checkout.v<CustomEditText>(id).also { it.editText.setText(text) }
            }
        click(checkout.v(R.id.checkout_placeorder))
        // The third child of the CustomEditText holds its error text, and checkout still being on
        // top shows that no order was placed.
        assertEquals("This field is required", (fields[0].getChildAt(2) as TextView).text.toString())
        assertEquals(checkout, shown<CheckoutFragment>())

        fields[0].editText.setText("Ada")
        click(checkout.v(R.id.checkout_payment_frame))
        addCard()
        assertEquals("$10.89", checkout.v<TextView>(R.id.checkout_total).text.toString())
        click(checkout.v(R.id.checkout_placeorder))
        val confirmation = shown<GuestConfirmationFragment>()
        // The confirmation receives the placed Order as a serialized argument under
        // BaseFragment.resultKey, and its totalDue must match the total shown in checkout.
        val order = confirmation.requireArguments().getSerializable(BaseFragment.resultKey) as Order
        assertEquals(10.89, order.totalDue!!, 0.001)
        // ifEmpty { null } makes waitFor keep polling until the label has been bound.
        assertEquals("Estimated pickup time", AppDriver.waitFor { AppDriver.text(confirmation, R.id.guestconfirmation_pickup_or_delivery_type).ifEmpty { null } })
    }

    @Test
    fun signedInUserPlacesOrderWithNewCard() {
        // A throwaway view model signs the demo account in, and the wait on MemoryStorage.user
        // holds the test until the login's result is stored.
        CustomerViewModel().login(Authentication(type = 1, email = "demo@garrero.test", password = "garrero123"))
        AppDriver.waitFor { MemoryStorage.user }
        val checkout = openCheckout()
        click(checkout.v(R.id.checkout_payment_frame))
        val list = shown<SelectPaymentMethodDialogFragment>().v<RecyclerView>(R.id.payment_method_select_recyclerview)
        // Row 0 of the payment list is tapped, and addCard then expects the add-card dialog, so
        // that row leads to adding a card.
        click(AppDriver.waitFor { list.findViewHolderForAdapterPosition(0)?.itemView })
        addCard()
        click(checkout.v(R.id.checkout_placeorder))
        val confirmation = shown<UserConfirmationFragment>()
        // The total may be filled after the screen resumes, so the test polls for the exact
        // "$4.80" instead of asserting once.
        AppDriver.waitFor { confirmation.v<TextView>(R.id.userconfirmation_sv_total_value).text.toString().takeIf { it == "$4.80" } }
    }

    @Test
    fun deliveryOutsideTheZonesIsRefusedThenAMidtownAddressIsDeliveredTo() {
        CustomerViewModel().login(Authentication(type = 1, email = "demo@garrero.test", password = "garrero123"))
        AppDriver.waitFor { MemoryStorage.user }
        click(AppDriver.waitFor { main.findViewById<View>(R.id.vrh_pickup_or_delivery_frame) })
        val options = shown<OrderOptionDialogFragment>()
        // The switch's children are TextViews, and the one reading "Delivery" is tapped, which
        // opens the location search that deliverTo expects.
        click(AppDriver.waitFor { options.v<CustomSwitch>(R.id.orderoptions_switch).children.firstOrNull { (it as TextView).text == "Delivery" } })
        // deliverTo searches, picks the row showing street (scrolling if needed), saves the
        // address once the save button has a listener, waits for Order options to be back on top,
        // then waits for the delivery area; an area with delivery ranges means the address is
        // inside a zone.
        fun deliverTo(query: String, street: String, inZone: Boolean) {
            val search = shown<LocationSearchDialogFragment>()
            search.v<EditText>(R.id.location_search_field).setText(query)
            click(AppDriver.row(search.v(R.id.location_search_list), R.id.isld_title, street))
            click(AppDriver.waitFor { shown<ConfirmAddressDialogFragment>().v<View>(R.id.confirm_address_saveaddress).takeIf { it.hasOnClickListeners() } })
            shown<OrderOptionDialogFragment>()
            // Without this wait, Set could be tapped before the server's zone answer arrives, and
            // the refusal or acceptance would rest on a stale area.
            AppDriver.waitFor { options.restaurantViewModel!!.deliveryArea.value?.takeIf { it.deliveryRanges.isNotEmpty() == inZone } } // the server's answer
            click(options.v(R.id.orderoptions_set_button))
        }
        deliverTo("Congress", "600 Congress Ave", inZone = false)
        // The out-of-zone modal is a plain dialog rather than a fragment under the nav host, so
        // ShadowDialog is used to find it.
        val modal = AppDriver.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals("Outside delivery zone", modal.findViewById<TextView>(R.id.mm_title).text)
        click(modal.findViewById(R.id.mm_button_1)) // "Enter new address"
        deliverTo("5th Ave", "200 5th Ave", inZone = true)

        // Checkout is opened only after Home's label starts with "Delivery", so it reads the
        // delivery choice and not the earlier pickup.
        AppDriver.waitFor { main.findViewById<TextView>(R.id.vrh_pickup_or_delivery)?.text?.startsWith("Delivery") }
        val checkout = openCheckout()
        assertEquals("200 5th Ave, New York, NY 10010", checkout.v<TextView>(R.id.checkout_fulfillment_detail).text.toString())
        // hasText searches checkout's whole view tree, so the fee row and its $2.99 amount may sit
        // in any nested layout.
        AppDriver.waitFor { hasText(checkout.requireView(), "Delivery fee") && hasText(checkout.requireView(), "$2.99") }
        click(checkout.v(R.id.checkout_payment_frame))
        click(AppDriver.waitFor { shown<SelectPaymentMethodDialogFragment>().v<RecyclerView>(R.id.payment_method_select_recyclerview).findViewHolderForAdapterPosition(0)?.itemView })
        addCard()
        click(checkout.v(R.id.checkout_placeorder))
        val confirmation = shown<UserConfirmationFragment>()
        AppDriver.waitFor { confirmation.v<TextView>(R.id.userconfirmation_delivery_address_line1).text.toString().takeIf { it.startsWith("200 5th Ave") } }
        assertEquals("Estimated delivery time", AppDriver.text(confirmation, R.id.userconfirmation_pickup_or_delivery_type)) // ASAP, as Order options offers it
    }

    @Test
    fun googlePayCancelledPlacesNothingThenItsPaymentDataPlacesTheOrder() {
        // readyToPay is a static field of PaymentsClient and so shared by every test; the finally
        // puts it back so later tests see Google Pay as unavailable.
        PaymentsClient.readyToPay = true // only a test may make Google Pay ready
        try {
            CustomerViewModel().login(Authentication(type = 1, email = "demo@garrero.test", password = "garrero123"))
            AppDriver.waitFor { MemoryStorage.user }
            val checkout = openCheckout()
            AppDriver.waitFor { hasText(checkout.v(R.id.checkout_payment_frame), "Google Pay") }
            // Place order must start an activity for result whose intent PaymentData.getFromIntent
            // can read, which is the payment sheet.
            fun placeOrderInSheet(): Intent {
                click(checkout.v(R.id.checkout_placeorder))
                return AppDriver.waitFor { shadowOf(main).nextStartedActivityForResult?.intent?.takeIf { PaymentData.getFromIntent(it) != null } }
            }
            // A cancelled sheet with no data must leave checkout on top with nothing placed.
            shadowOf(main).receiveResult(placeOrderInSheet(), Activity.RESULT_CANCELED, null)
            assertEquals(checkout, shown<CheckoutFragment>())

            val sheet = placeOrderInSheet()
            val transaction = JSONObject(PaymentData.getFromIntent(sheet)!!.toJson()).getJSONObject("transactionInfo")
            // totalPrice is a bare number, so a value of 10.89 must read $10.89 in checkout's
            // total.
            assertEquals("$" + transaction.getString("totalPrice"), checkout.v<TextView>(R.id.checkout_total).text.toString())
            // The sheet intent itself is passed back as the result data, so the app reads the same
            // PaymentData from it.
            shadowOf(main).receiveResult(sheet, Activity.RESULT_OK, sheet)
            // the server takes Google Pay only with its token, and answers with the order's card type
            val confirmation = shown<UserConfirmationFragment>()
            AppDriver.waitFor { hasText(confirmation.v(R.id.userconfirmation_payment_frame), "Google Pay") }
        } finally {
            PaymentsClient.readyToPay = false
        }
    }

    @Test
    fun googlePayOrderRefusedByTheServerAsksTheSheetAgain() {
        PaymentsClient.readyToPay = true // only a test may make Google Pay ready
        try {
            CustomerViewModel().login(Authentication(type = 1, email = "demo@garrero.test", password = "garrero123"))
            AppDriver.waitFor { MemoryStorage.user }
            // A line that the menu no longer sells is added before review, so checkout first shows
            // the item-expired dialog.
            reviewBag { MemoryStorage.shoppingCart!!.items!!.add(ShoppingCartItem().apply { id = "1004-r"; name = "Onion Rings"; quantity = 1 }) }
            click(shown<ItemExpiredDialogFragment>().v(R.id.itemexpired_close)) // the bag keeps the line the menu no longer sells
            val checkout = shown<CheckoutFragment>()
            AppDriver.waitFor { hasText(checkout.v(R.id.checkout_payment_frame), "Google Pay") }
            fun sheet() = AppDriver.waitFor { shadowOf(main).nextStartedActivityForResult?.intent?.takeIf { PaymentData.getFromIntent(it) != null } }
            click(checkout.v(R.id.checkout_placeorder))
            val sheet = sheet()
            shadowOf(main).receiveResult(sheet, Activity.RESULT_OK, sheet)
            // The order is placed once and waited on until orderConfirmation carries errors,
            // meaning the server refused that line.
            AppDriver.waitFor { checkout.orderViewModel.orderConfirmation.value?.errors?.takeIf { it.isNotEmpty() } } // refused for that line
            click(checkout.v(R.id.checkout_placeorder))
            // nextStartedActivityForResult takes each started intent off the queue, so this wait
            // succeeds only if the second tap starts a new sheet.
            sheet() // a new sheet, for a new payment token
        } finally {
            PaymentsClient.readyToPay = false
        }
    }

    @Test
    fun promoCodeAppliedAfterTheAppCameBackLeavesCheckoutOpen() {
        val checkout = openCheckout()
        click(checkout.v(R.id.checkout_promo))
        val promo = shown<PromoCodeDialogFragment>()
        promo.v<EditText>(R.id.promocode_edittext).setText("NOPE")
        click(promo.v(R.id.promocode_button))
        AppDriver.waitFor { promo.v<TextView>(R.id.promocode_error).takeIf { it.isShown } }
        // The launched activity is paused, stopped and resumed while the promo dialog is open; a
        // valid code must still apply afterwards and leave checkout on top.
        AppDriver.backgroundAndBack()
        promo.v<EditText>(R.id.promocode_edittext).setText("TAKE10")
        click(promo.v(R.id.promocode_button))
        assertEquals(checkout, shown<CheckoutFragment>())
        // 10.89 × 0.9 = 9.801, which is shown as $9.80.
        AppDriver.waitFor { checkout.v<TextView>(R.id.checkout_total).text.toString().takeIf { it == "$9.80" } } // 10% off
    }

    @Test
    fun chosenTipIsAddedToTheServerTotal() {
        val checkout = openCheckout()
        val tips = checkout.v<RecyclerView>(R.id.checkout_tip_list)
        // The second tip option raises the total from $10.89 to $12.69, which is a tip of 1.80.
        click(AppDriver.waitFor { tips.findViewHolderForAdapterPosition(1)?.itemView })
        AppDriver.waitFor { checkout.v<TextView>(R.id.checkout_total).text.toString().takeIf { it == "$12.69" } }
    }

    @Test
    fun unavailableItemIsReportedAndRemovedFromTheBag() {
        reviewBag {
            // as the receipt's reorder does: a line the menu no longer sells goes into the bag
            MemoryStorage.shoppingCart!!.items!!.add(ShoppingCartItem().apply { id = "1004-r"; name = "Onion Rings"; quantity = 1 })
        }
        // This button drops the expired line, so only the Veggie Burger is left and the total is
        // back to $10.89.
        click(shown<ItemExpiredDialogFragment>().v(R.id.itemexpired_button_2))
        val checkout = shown<CheckoutFragment>()
        AppDriver.waitFor { checkout.v<TextView>(R.id.checkout_total).text.toString().takeIf { it == "$10.89" } }
        assertEquals(listOf("Veggie Burger"), MemoryStorage.shoppingCart!!.items!!.map { it.name })
    }

    /** Home's start button, a Veggie Burger from the menu into the bag, then the bag's review button. */
    private fun openCheckout(): CheckoutFragment {
        reviewBag {}
        // waitFor takes false as not ready, so it returns only once checkout's total text is
        // non-empty.
        return shown<CheckoutFragment>().also { c -> AppDriver.waitFor<Boolean> { c.v<TextView>(R.id.checkout_total).text.isNotEmpty() } }
    }

    private fun reviewBag(beforeReview: () -> Unit) {
        click(AppDriver.waitFor { main.findViewById<View>(R.id.vrh_start_order_button)?.takeIf { it.isEnabled } })
        // The menu lives in the pager's child fragments and not under the nav host, so shown
        // cannot find it.
        val pager = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainViewPagerFragment
        val menu = AppDriver.waitFor { pager.childFragmentManager.fragments.firstOrNull { it is MenuFragment } }
        // Only the rows already laid out are searched, with no scrolling, for any text equal to
        // "Veggie Burger".
        click(AppDriver.waitFor { menu.v<RecyclerView>(R.id.menu_list).children.firstOrNull { hasText(it, "Veggie Burger") } })
        click(shown<MenuItemDetailDialogFragment>().v(R.id.menuitem_add))
        // Runs after the burger is in the bag but before review, so a test can change
        // MemoryStorage.shoppingCart before checkout checks it.
        beforeReview()
        click(AppDriver.waitFor { menu.v<View>(R.id.menu_revieworder).takeIf { it.isShown } })
    }

    private fun addCard() {
        val dialog = shown<AddPaymentMethodDialogFragment>()
        // The four card fields are filled, and Save is tapped only once it is enabled, after the
        // input has been accepted.
        mapOf(R.id.add_payment_cardnumber to "4242424242424242", R.id.add_payment_expdate to "1230",
            R.id.add_payment_cvc to "123", R.id.add_payment_zipcode to "10118")
            .forEach { (id, text) -> dialog.v<CustomEditText>(id).editText.setText(text) }
        click(AppDriver.waitFor { dialog.v<View>(R.id.add_payment_save).takeIf { it.isEnabled } })
        // The wait ends only when the dialog is no longer added, so the card result has reached
        // checkout before the caller goes on.
        AppDriver.waitFor<Boolean> { !dialog.isAdded }
    }

    /**
     * Compares each whole text exactly, searching the tree depth first; partial matches do not
     * count.
     */
    private fun hasText(v: View, text: String): Boolean =
        (v as? TextView)?.text?.toString() == text || (v as? ViewGroup)?.children?.any { hasText(it, text) } == true

    /**
     * The cast to T is unchecked, so a wrong type only fails where the view is used.
     */
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)

    /** Lets delayed set-ups run and the safe-click interval pass, then taps. */
    private fun click(view: View) {
        // Idling 1100 ms lets posted tasks run and the safe-click interval pass; without it a
        // second tap soon after the first could be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        view.performClick()
    }

    /**
     * Only the nav host's last resumed child is checked, and waitFor polls until it is of type T
     * or times out; then 500 ms more lets its delayed set-up run.
     */
    private inline fun <reified T : Fragment> shown(): T = AppDriver.waitFor {
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
            .lastOrNull { it.isResumed }?.let { (it as? T)?.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) } }
    }
}
