package com.garrero.utils.api

import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.AppUtils
import com.garrero.utils.api.useCases.company.GetCompany
import com.garrero.utils.api.useCases.customer.AddCreditCard
import com.garrero.utils.api.useCases.customer.AddDeliveryAddress
import com.garrero.utils.api.useCases.customer.GetMyProfile
import com.garrero.utils.api.useCases.customer.Login
import com.garrero.utils.api.useCases.customer.LoginWithSession
import com.garrero.utils.api.useCases.customer.Logout
import com.garrero.utils.api.useCases.customer.RemoveCreditCard
import com.garrero.utils.api.useCases.customer.RemoveDeliveryAddress
import com.garrero.utils.api.useCases.customer.Signup
import com.garrero.utils.api.useCases.customer.UpdateNotification
import com.garrero.utils.api.useCases.restaurant.GetOrderDetail
import com.garrero.utils.api.useCases.restaurant.GetRestaurantMenu
import com.garrero.utils.api.useCases.restaurant.SubmitOrder
import com.garrero.utils.api.useCases.restaurant.ValidateDeliveryRange
import com.garrero.utils.api.useCases.restaurant.ValidateOrder
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Address
import com.zalrofen.models.Authentication
import com.zalrofen.models.Billing
import com.zalrofen.models.MenuItemCategory
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.Phone
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.models.User
import com.zalrofen.services.api.managers.ApiManager
import com.zalrofen.services.extensions.getErrors
import com.zalrofen.services.utils.RestaurantUtils
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import stubs.backend.BackendStandIn

/** The app's use cases against the backend stand-in: company/menu, auth, account, orders. */
@RunWith(RobolectricTestRunner::class)
class BackendCallsTest {

    /**
     * Reads the application on each access instead of holding it in a field.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppDriver.startBackend()

    // as the ViewModels run them: on an io thread
    private fun <T> Single<Response<T>>.call(): Response<T> = subscribeOn(Schedulers.io()).blockingGet()

    /**
     * Gives the first error's message from the response, or null when there is none.
     */
    private fun message(response: Response<*>) = response.getErrors(API.moshi)?.firstOrNull()?.message

    /**
     * Every login here passes 1 as the first Authentication argument.
     */
    private fun login(email: String, password: String) = Login.execute(Authentication(1, email, password)).call()

    @Test
    fun companyHasBothRestaurantsWithStateAndMenuWithModifierGroups() {
        val company = GetCompany.execute(ctx.getString(R.string.company_id)).call().body()!!
        // Destructuring takes the first two locations, expected in the order Midtown, then
        // Brooklyn.
        val (midtown, brooklyn) = company.locations!!
        assertEquals(listOf("101", "102"), listOf(midtown.id, brooklyn.id))
        assertEquals(listOf("pickup", "curbside", "delivery"), midtown.state.asapAvailability)
        assertEquals(listOf("pickup"), brooklyn.state.orderAheadAvailability)

        // The menu time comes from RestaurantUtils for Midtown with default options; the menu
        // itself is read from MemoryStorage, not from the response body.
        GetRestaurantMenu.execute("101", RestaurantUtils.getMenuTime(midtown, OrderOptions())!!).call()
        val categories = MemoryStorage.restaurantMenu!!.sortedMenuCategories!!
        assertEquals(listOf("Burgers", "Sides", "Drinks"), categories.map { it.name })
        val burger = categories[0].menuItemUIs[0]
        assertEquals(9.5, burger.price, 0.001)
        assertEquals(listOf("Single", "Double"), burger.sizeOptions.map { it.name })
        // Pairs each modifier group's name with its maximum quantity: Cheese allows 1, Toppings 3.
        assertEquals(listOf("Cheese" to 1, "Toppings" to 3), burger.modifiers.map { it.first.name to it.first.maxQuantity })
        assertEquals(listOf("m111", "m112"), burger.modifiers[0].second.map { it.modifierId })
    }

    @Test
    fun signupLoginSessionRestoredAfterRestartAndLogout() {
        val user = User(firstName = "Ana", lastName = "Lopez", email = "ana@garrero.test", password = "secret123")
        assertEquals("ana@garrero.test", Signup.execute(user).call().body()!!.email)
        // A second signup with the same email is refused with the duplicate-account message.
        assertEquals("An account with this email already exists.", message(Signup.execute(user).call()))

        val wrong = login("ana@garrero.test", "nope")
        assertEquals("Incorrect email or password.", message(wrong))
        // A failed login leaves no user in MemoryStorage.
        assertNull(MemoryStorage.user)
        val id = login("ana@garrero.test", "secret123").body()!!.id

        // a restart: a new ApiManager reads only the cookies that were persisted
        fun restart() = API.initApi(ctx, ApiManager(ctx, ctx.getString(R.string.garrero_baseurl), AppUtils.getUserAgent(ctx), false))
        // Re-creates the API with a new ApiManager from the base URL and user agent, as at
        // start-up.
        restart()
        // Clears the in-memory user so only the persisted session can bring it back.
        MemoryStorage.user = null
        assertEquals(id, LoginWithSession.execute().call().body()!!.id)
        assertEquals("Ana", MemoryStorage.user?.firstName)

        // as MainActivity.logout does
        Logout.execute().call()
        // Clearing the cookies as well leaves the restarted ApiManager with no session to send.
        API.cookieManager.removeAllCookies()
        restart()
        // With no cookie left, restoring the session fails.
        assertFalse(LoginWithSession.execute().call().isSuccessful)
    }

    @Test
    fun accountAddsAndRemovesAddressAndCard() {
        val id = login("demo@garrero.test", "garrero123").body()!!.id!!
        val address = AddDeliveryAddress.execute(id, Address(streetAddress1 = "20 W 34th St", city = "New York", zip = "10001")).call().body()!!
        fun card(number: String) = PaymentMethod(cardNumber = number, expMonth = 12, expYear = 2099, cvv = "123", address = Address(zip = "10001"))
        // A number differing only in its last digit from the accepted one is refused with a
        // validation message.
        assertEquals("The card number is not valid.", message(AddCreditCard.execute(id, card("4242424242424241")).call()))
        val visa = AddCreditCard.execute(id, card("4242424242424242")).call().body()!!
        // The saved card reports its brand and last four digits.
        assertEquals("Visa" to "4242", visa.type to visa.lastFour)

        var profile = GetMyProfile.execute().call().body()!!
        assertEquals(listOf(address.id), profile.savedAddresses?.map { it.id })
        assertEquals(listOf(visa.id), profile.billing?.cards?.map { it.id })

        assertTrue(RemoveDeliveryAddress.execute(id, address.id!!).call().isSuccessful)
        assertTrue(RemoveCreditCard.execute(id, visa.id!!).call().isSuccessful)
        profile = GetMyProfile.execute().call().body()!!
        // Both lists are empty after the removals, so their sizes add up to 0.
        assertEquals(0, profile.savedAddresses!!.size + profile.billing!!.cards!!.size)
    }

    @Test
    fun ordersAreValidatedPricedSubmittedAndTracked() {
        // Builds one cart line; each pair becomes a category holding one modifier, e.g. "mc11" to
        // "m111" gives category mc11 with modifier m111.
        fun line(id: String, quantity: Int, vararg modifiers: Pair<String, String>) = ShoppingCartItem().apply {
            this.id = id
            this.quantity = quantity
            modifierCategories = modifiers.mapTo(arrayListOf()) { (category, modifier) ->
                MenuItemCategory().apply { this.id = category; this.modifiers = arrayListOf(modifier) }
            }
        }
        // A pickup cart at restaurant 101 with a 3.0 tip, two of the first line and one of the
        // second; only the promo code varies between calls.
        fun cart(promo: String) = ShoppingCart(restaurantId = "101", fulfillmentMethod = "pickup", promoCode = promo, tip = 3.0,
            items = arrayListOf(line("1001-d", 2, "mc11" to "m111", "mc12" to "m123"), line("1003-l", 1)))

        // data.json: Double burger 12.50 + Cheddar 1.00 + Bacon 2.00, twice; Large fries 4.50; SAVE5 $5 off; tax 8.875%
        val subtotal = (12.5 + 1.0 + 2.0) * 2 + 4.5
        // Worked: subtotal is (12.5 + 1.0 + 2.0) × 2 + 4.5 = 35.5; tax is charged on 35.5 − 5.0 =
        // 30.5, giving 2.706875; Math.round(270.6875) = 271, so the tax is 2.71.
        val tax = Math.round((subtotal - 5.0) * 0.08875 * 100) / 100.0
        val validated = ValidateOrder.execute(cart("SAVE5")).call().body()!!
        assertEquals(subtotal, validated.subtotal!!, 0.001)
        assertEquals(tax, validated.salesTax!!, 0.001)
        // The total adds tax and tip and takes off the discount: 35.5 + 2.71 + 3.0 − 5.0 = 36.21.
        assertEquals(subtotal + tax + 3.0 - 5.0, validated.totalDue!!, 0.001)

        val unknown = ValidateOrder.execute(cart("NOPE")).call().body()!!
        // An unknown promo still returns a body, carrying an error code and no discounts.
        assertEquals("35001", unknown.errors?.firstOrNull()?.code)
        assertEquals(0, unknown.discounts!!.size)

        // The first point gets no delivery range from restaurant 101; the second, 0.1 degrees of
        // latitude further south, gets one.
        assertEquals(0, ValidateDeliveryRange.execute("101", Address(latitude = 40.85, longitude = -73.9857)).call().body()!!.deliveryRanges.size)
        assertEquals(1, ValidateDeliveryRange.execute("101", Address(latitude = 40.75, longitude = -73.99)).call().body()!!.deliveryRanges.size)

        val guest = User(firstName = "Guest", lastName = "Diner", email = "guest@garrero.test", phone = Phone("2125550199"),
            billing = Billing().apply { card = PaymentMethod(cardNumber = "4242424242424242", expMonth = 12, expYear = 2099, cvv = "123", address = Address(zip = "10001")) })
        // Submits the validated order with a guest customer attached; no login happens in this
        // test.
        val order = SubmitOrder.execute(validated.copy(customer = guest)).call().body()!!
        // Three clock units move the order from Submitted to Accepted between the submit and the
        // detail fetch.
        BackendStandIn.advanceClock(3)
        val detail = GetOrderDetail.execute(order.id!!).call().body()!!
        assertEquals("Submitted" to "Accepted", order.status to detail.status)
        assertEquals(validated.totalDue!!, detail.totalDue!!, 0.001)
        // The detail holds only the card's last four digits.
        assertEquals("4242", detail.customer?.billing?.cardNumberEnding)
    }

    @Test
    fun aRefusedNotificationChangeKeepsTheSignedInUser() {
        val user = login("demo@garrero.test", "garrero123").body()!!
        Logout.execute().call() // the session ends on the server
        // The update is refused once the server session has ended, and the stored user must
        // survive that failure.
        assertFalse(UpdateNotification.execute(user.copy(optout = true)).call().isSuccessful)
        assertEquals(user.id, MemoryStorage.user?.id)
    }
}
