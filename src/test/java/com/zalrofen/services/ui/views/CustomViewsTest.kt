/*
 * Drives the custom input views and the sticky-header adapter under Robolectric by setting text or
 * clicking children, then checks the values and callbacks that come back. The card, expiry, phone,
 * postal code, email and password checks all run on CustomEditText. The switch and the quantity
 * button are reached through child indexes, so reordering their children breaks these tests.
 */
package com.zalrofen.services.ui.views

import android.app.Application
import android.widget.TextView
import com.garrero.modules.menu.MenuItemDisclaimerViewHolder
import com.garrero.modules.menu.MenuItemHeaderViewHolder
import com.garrero.modules.menu.MenuItemViewHolder
import com.zalrofen.models.HeaderData
import com.zalrofen.models.MenuItemUI
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterWithStickyHeaderRecylerview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomViewsTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun cardNumberIsCheckedByLengthAndLuhn() {
        val card = CustomEditText(context)
        var reported = ""
        card.setupCreditCard { _, cardType -> reported = cardType }

        // The brand comes from the prefix alone, so Visa is reported even though Luhn fails:
        // reversing 4111111111111111 and doubling every second digit sums to 30, and changing the
        // last digit to 2 gives 31.
        card.editText.setText("4111111111111112")
        assertEquals("Visa", reported)
        assertFalse(card.isCreditCardValid())

        card.editText.setText("378282246310005")
        assertEquals("American Express", reported)
        assertTrue(card.isCreditCardValid())
        assertEquals("0005", card.getLastFour())

        val cvc = CustomEditText(context)
        // An American Express brand is expected to set a maximum length of 4. Three digits then
        // fail for that brand but pass for Visa, so validity follows the brand passed in, not the
        // field's limit.
        cvc.limitCvc(reported)
        assertEquals(4, cvc.maxLength)
        cvc.editText.setText("123")
        assertFalse(cvc.isCvcValid(reported))
        assertTrue(cvc.isCvcValid("Visa"))
    }

    @Test
    fun expiryMustBeAMonthNotInThePast() {
        val expiry = CustomEditText(context)
        expiry.setupCreditCardExpirationDate {}
        // Month 13 is expected to give no date at all, not a rolled-over one.
        expiry.editText.setText("1330")
        assertNull(expiry.getCreditCardExpDate())
        assertFalse(expiry.isCreditCardExpDateValid())

        // January of a two-digit year 20 is a month in the past, so it is rejected.
        expiry.editText.setText("0120")
        assertFalse(expiry.isCreditCardExpDateValid())

        // Builds next year's two-digit suffix so the test does not age. A current year ending in
        // 99 gives (99 + 1) % 100 = 0, which is formatted as "00".
        val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100
        expiry.editText.setText("12%02d".format(nextYear))
        assertTrue(expiry.isCreditCardExpDateValid())
        assertEquals(12, expiry.getCreditCardExpDate()?.monthValue)
    }

    @Test
    fun phonePostalCodeEmailAndPasswordInputs() {
        val phone = CustomEditText(context)
        var reported = ""
        phone.setupPhone { reported = it }
        // Six digits are expected to be too few for a valid phone number.
        phone.editText.setText("555010")
        assertFalse(phone.isValidPhone)
        phone.editText.setText("5550100199")
        // The callback gets the formatted text, while getPhoneNumber returns the bare digits.
        assertEquals("(555) 010-0199", reported)
        assertEquals("5550100199", phone.getPhoneNumber())
        assertTrue(phone.isValidPhone)

        val postal = CustomEditText(context)
        postal.setupCanadianPostalCode()
        // Lowercase input is expected to be uppercased, with a space inserted after the third
        // character.
        postal.editText.setText("k1a0b1")
        assertEquals("K1A 0B1", postal.editText.text.toString())

        val field = CustomEditText(context)
        // An address without a dotted domain ending fails the email check.
        field.editText.setText("name@example")
        assertFalse(field.isValidEmail())
        field.editText.setText("name@example.com")
        assertTrue(field.isValidEmail())
        field.editText.setText("short")
        assertFalse(field.isValidPassword())
    }

    @Test
    fun switchReportsTappedToggleOnly() {
        val switch = CustomSwitch(context)
        val reported = arrayListOf<String>()
        // The linked map keeps insertion order, so child 0 is pickup and child 1 is delivery.
        switch.addToggles(linkedMapOf("Pickup" to "pickup", "Delivery" to "delivery"))
        switch.setOnToggleChangeListener { reported.add(it) }

        // Selecting from code changes the selection without calling the listener; only the later
        // click is reported.
        switch.checkToggle(0)
        assertEquals("pickup", switch.currentSelection)
        switch.getChildAt(1).performClick()
        assertEquals("delivery", switch.currentSelection)
        assertEquals(listOf("delivery"), reported)

        // The block gets the toggle's text view, so the caller can change its label while it is
        // disabled.
        switch.disableToggle(0) { it.text = "Pickup unavailable" }
        assertFalse(switch.getChildAt(0).isEnabled)
        assertEquals("Pickup unavailable", (switch.getChildAt(0) as TextView).text)
    }

    @Test
    fun quantityStaysInItsRange() {
        val quantity = QuantityButton(context)
        var reported = -1
        quantity.setQuantityRange(1..2)
        quantity.setOnValueChangeListener { reported = it }
        // Zero is below the 1..2 range and is expected to be raised to 1.
        quantity.setCurrentValue(0)
        assertEquals(1, quantity.getCurrentValue())

        // Two clicks on child 2 starting from 1 reach only 2, the top of the range, and the child
        // is then disabled.
        quantity.getChildAt(2).performClick()
        quantity.getChildAt(2).performClick()
        assertEquals(2, quantity.getCurrentValue())
        assertEquals(2, reported)
        assertFalse(quantity.getChildAt(2).isEnabled)
    }

    @Test
    fun clearingAStickyHeaderListKeepsOnlyItsDisclaimer() {
        val adapter = NonPaginatedAdapterWithStickyHeaderRecylerview(context, MenuItemHeaderViewHolder::class, MenuItemViewHolder::class, null, null)
        adapter.disclaimerHolderClass = MenuItemDisclaimerViewHolder::class
        // Without a disclaimer, clearAll leaves the list empty.
        adapter.addToList(listOf(MenuItemUI(name = "Classic Burger")), HeaderData("Burgers"))
        adapter.clearAll()
        assertEquals(emptyList<Any>(), adapter.list)

        adapter.addDisclaimer("Prices may vary")
        adapter.addToList(listOf(MenuItemUI(name = "Classic Burger")), HeaderData("Burgers"))
        adapter.clearAll()
        // Once added, the disclaimer string survives clearAll while the header and items are
        // removed.
        assertEquals(listOf<Any>("Prices may vary"), adapter.list)
    }
}
