/*
 * Runs checkout for the shopping cart and restaurant passed in the arguments: it shows the cart
 * lines, price rows, tip buttons, order options and payment method, and it places the order.
 * onViewCreated wires the lists, view models, clicks and Google Pay, then validates the cart.
 * Every validated cart from OrderViewModel.shoppingCart redraws the screen. Child dialogs report
 * back through updateParentFragmentWithSuccess, which changes the argument cart and usually
 * revalidates it. placeOrder checks the guest fields, the payment method and the validated cart,
 * then builds an order cart. Confirmations are handled only while isPlacingOrder is set, and the
 * code keeps polling until it gets an error, a final status or runs out of delays.
 */
package com.garrero.modules.checkout

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrero.BuildConfig
import com.garrero.R
import com.garrero.modules.checkout.itemExpiredDialog.ItemExpiredDialogFragment
import com.garrero.modules.checkout.orderSummary.CheckoutOrderViewHolder
import com.garrero.modules.checkout.price.CheckoutPriceCellViewHolder
import com.garrero.modules.checkout.promoCodeDialog.PromoCodeDialogFragment
import com.garrero.modules.checkout.tip.TipViewHolder
import com.garrero.modules.checkout.verifyCvvDialog.VerifyCvvDialogFragment
import com.garrero.modules.menu.item.MenuItemDetailDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.SelectPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.savedAddresses.addAddress.ConfirmAddressDialogFragment
import com.garrero.modules.order.confirmation.guest.GuestConfirmationFragment
import com.garrero.modules.order.confirmation.user.UserConfirmationFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.modules.orderOptionDialog.curbside.CurbsideSoloViewDialogFragment
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.navigation.BaseActivity
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.GooglePayViewModel
import com.garrero.viewModels.OrderViewModel
import com.garrero.viewModels.RestaurantViewModel
import com.zalrofen.models.Address
import com.zalrofen.models.Billing
import com.zalrofen.models.Order
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.Phone
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.models.TipButton
import com.zalrofen.models.User
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.extensions.getCnWhen
import com.zalrofen.services.extensions.getDeliveryDate
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.utils.GooglePayUtil
import com.zalrofen.services.utils.PaymentUtils
import com.zalrofen.services.utils.RegexLibrary
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.fragment_checkout.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class CheckoutFragment : BaseFragment() {

    companion object {
        /**
         * The "resKey" and "modelKey" keys must match the keys read by retrieveRestaurant and
         * retrieveShoppingCart.
         */
        fun getBundle(restaurant: Restaurant, shoppingCart: ShoppingCart, isReorder: Boolean) =
            bundleOf("resKey" to restaurant, "modelKey" to shoppingCart, "queryKey" to isReorder)
    }

    override var screenName = "Checkout"
    override var statusBarColor: Int? = SC_LIGHT

    internal lateinit var orderViewModel: OrderViewModel
    internal lateinit var restaurantViewModel: RestaurantViewModel
    private lateinit var googlePayViewModel: GooglePayViewModel
    private lateinit var googlePayUtil: GooglePayUtil

    /**
     * The observers are held in fields so that a re-created view reuses the same Observer
     * instances, because of the isInitialized checks in the setup methods.
     */
    internal lateinit var googlePayAvailabilityObserver: Observer<Boolean>
    internal lateinit var googlePayDataObserver: Observer<JSONObject?>
    internal lateinit var googlePayAvailabilityGuestObserver: Observer<Boolean>
    internal lateinit var googlePayDataGuestObserver: Observer<JSONObject?>

    private lateinit var orderAdapter: NonPaginatedAdapterRecylerview<ShoppingCartItem>
    private lateinit var priceAdapter: NonPaginatedAdapterRecylerview<Triple<String, String, String?>>
    private lateinit var tipAdapter: NonPaginatedAdapterRecylerview<TipButton>

    /**
     * Null means no payment method has been chosen. A "GooglePay" method without a token means
     * Google Pay is chosen but the payment sheet has not returned data yet. A "GooglePay" method
     * with a token carries that sheet data.
     */
    private var selectedPaymentMethod: PaymentMethod? = null
    /**
     * Gates orderConfirmation handling. prepareCart sets it to true; errors, success and the
     * unknown-status path clear it.
     */
    private var isPlacingOrder = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_checkout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val user = MemoryStorage.user
        // A card entered locally wins over saved cards. Otherwise the first saved card that is not
        // expired is used. If neither exists the value stays null, which lets onGooglePayAvailable
        // pick Google Pay.
        selectedPaymentMethod = MemoryStorage.localCard ?: user?.billing?.cards?.firstOrNull { !it.isExpired }
        checkout_guest_frame.visibility = if (user == null) View.VISIBLE else View.GONE
        (activity as? BaseActivity)?.registerFragmentForOnActivityResult(this)

        // The order matters. The adapters must exist before the shoppingCart observer calls
        // updateView. The view models must exist before setupGooglePay uses googlePayViewModel.
        setupLists()
        setupViewModels()
        setupInteractions()
        setupGooglePay()
        updateOrderOptions()
        updatePaymentMethod()

        // The validation result arrives later through the shoppingCart observer, not from this
        // call.
        retrieveShoppingCart()?.let { cart ->
            doAsync { Analytics.startCheckout(cart) }
            validateOrder(cart)
        }
    }

    override fun onDestroyView() {
        (activity as? BaseActivity)?.unregisterFragmentForOnActivityResult(this)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        googlePayUtil.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns null when the argument is missing or is not a ShoppingCart. Other methods change the
     * cart returned here in place.
     */
    internal fun retrieveShoppingCart(): ShoppingCart? = arguments?.getSerializable("modelKey") as? ShoppingCart

    private fun retrieveRestaurant(): Restaurant? = arguments?.getSerializable("resKey") as? Restaurant

    /**
     * The first value decides the case: a PaymentMethod or Address by type, the NOCARD marker by
     * value, and other results by the sending dialog's class name. The data for those other
     * results comes second.
     */
    override fun updateParentFragmentWithSuccess(vararg data: Any?) {
        val cart = retrieveShoppingCart() ?: return
        when (val first = data.firstOrNull()) {
            is PaymentMethod -> {
                selectedPaymentMethod = first
                updatePaymentMethod()
                // A second value equal to the CVV dialog's name means the card came back with its
                // CVV, so ordering resumes straight away.
                if (data.getOrNull(1) == VerifyCvvDialogFragment::class.java.simpleName) placeOrder()
            }
            is Address -> {
                cart.orderOptions?.selectedAddress = first
                updateOrderOptions()
                validateOrder(cart)
            }
            SelectPaymentMethodDialogFragment.NOCARD -> {
                selectedPaymentMethod = null
                updatePaymentMethod()
            }
            OrderOptionDialogFragment::class.java.simpleName, CurbsideSoloViewDialogFragment::class.java.simpleName -> {
                (data.getOrNull(1) as? OrderOptions)?.let { changeOrderOptions(cart, it) }
            }
            ItemExpiredDialogFragment::class.java.simpleName -> {
                val expired = orderViewModel.shoppingCartExpiredItems.value.orEmpty()
                // Removes every cart item whose id matches an expired item. If the cart ends up
                // empty, the screen closes; otherwise the remaining items are revalidated.
                cart.items?.removeAll { item -> expired.any { it.id == item.id } }
                MemoryStorage.invokeShoppingCartChangeObserver()
                if (cart.items.isNullOrEmpty()) navController?.popBackStack() else validateOrder(cart)
            }
            PromoCodeDialogFragment::class.java.simpleName, MenuItemDetailDialogFragment::class.java.simpleName ->
                validateOrder(cart)
        }
    }

    private fun setupLists() {
        // A cart row opens item detail with this class's name as the parent, so edits come back as
        // a MenuItemDetailDialogFragment result and trigger revalidation.
        orderAdapter = NonPaginatedAdapterRecylerview(requireContext(), object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                val item = retrieveShoppingCart()?.items?.getOrNull(position) ?: return
                val restaurant = retrieveRestaurant() ?: return
                navigate(R.id.menuItemDetailDialogFragment,
                    MenuItemDetailDialogFragment.getBundle(restaurant, item, CheckoutFragment::class.java.simpleName))
            }
        }, CheckoutOrderViewHolder::class)
        checkout_order_list.layoutManager = LinearLayoutManager(context)
        checkout_order_list.adapter = orderAdapter

        priceAdapter = NonPaginatedAdapterRecylerview(requireContext(), object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                val item = priceAdapter.getItem(position) ?: return
                // Only rows labelled exactly with R.string.promo react to taps. Membership
                // discounts are labelled by their own name, so they show no modal. The modal text
                // is the row's third value.
                if (item.first == getString(R.string.promo)) {
                    ModalUtils.displayInfoModal(requireContext(), title = getString(R.string.promo_added),
                        message = item.third ?: "", button_1_text = getString(R.string.ok))
                }
            }
        }, CheckoutPriceCellViewHolder::class)
        checkout_price_list.layoutManager = LinearLayoutManager(context)
        checkout_price_list.adapter = priceAdapter

        tipAdapter = NonPaginatedAdapterRecylerview(requireContext(), object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                val tip = tipAdapter.getItem(position) ?: return
                // The "other" button asks for a custom amount. A preset button stores its amount
                // as the tip and revalidates.
                if (tip.isOther) showCustomTipModal() else setTip(tip.amount)
            }
        }, TipViewHolder::class)
        checkout_tip_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        checkout_tip_list.adapter = tipAdapter
    }

    private fun setupViewModels() {
        // The view models are scoped to this fragment and created by NewInstanceFactory.
        val viewModelProvider = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())
        orderViewModel = viewModelProvider[OrderViewModel::class.java]
        restaurantViewModel = viewModelProvider[RestaurantViewModel::class.java]
        googlePayViewModel = viewModelProvider[GooglePayViewModel::class.java]

        // Each validated cart dismisses the loading modal, redraws the screen and then shows at
        // most one error.
        orderViewModel.shoppingCart.observe(viewLifecycleOwner, Observer { cart ->
            ModalUtils.dismissLoadingModal()
            updateView(cart)
            validateForErrors(cart)
        })
        orderViewModel.shoppingCartExpiredItems.observe(viewLifecycleOwner, Observer { items ->
            ModalUtils.dismissLoadingModal()
            navigate(R.id.itemExpiredDialogFragment, ItemExpiredDialogFragment.getBundle(items))
        })
        // Confirmations that arrive when no order is being placed are ignored.
        orderViewModel.orderConfirmation.observe(viewLifecycleOwner, Observer { order ->
            if (isPlacingOrder) handleOrder(order)
        })
        orderViewModel.serverResponse.observe(viewLifecycleOwner, CheckoutFragmentSetupViewModelsClosure5<Any>(this))
        restaurantViewModel.serverResponse.observe(viewLifecycleOwner, CheckoutFragmentSetupViewModelsClosure9<Any>(this))
    }

    private fun setupInteractions() {
        checkout_close.setOnSafeClickListener { navController?.popBackStack() }
        checkout_orderoptions.setOnSafeClickListener { showOrderOptions() }
        // For delivery a tap opens address confirmation, and for curbside it opens the curbside
        // dialog. Any other delivery type, or a missing address or restaurant, does nothing.
        checkout_fulfillment_detail.setOnSafeClickListener {
            val options = retrieveShoppingCart()?.orderOptions ?: return@setOnSafeClickListener
            when (options.selectedDeliveryType) {
                "delivery" -> options.selectedAddress?.let {
                    navigate(R.id.confirmAddressDialogFragment, ConfirmAddressDialogFragment.getBundle(it))
                }
                "curbside" -> retrieveRestaurant()?.let {
                    navigate(R.id.curbsideSoloViewDialogFragment, CurbsideSoloViewDialogFragment.getBundle(it, options))
                }
            }
        }
        checkout_promo.setOnSafeClickListener {
            retrieveShoppingCart()?.let {
                navigate(R.id.promoCodeDialogFragment, PromoCodeDialogFragment.getBundle(it))
            }
        }
        // Signed-in users pick from their saved cards. Guests go straight to adding a card marked
        // isLocal.
        checkout_payment_frame.setOnSafeClickListener {
            val user = MemoryStorage.user
            if (user != null) {
                navigate(R.id.selectPaymentMethodDialogFragment, SelectPaymentMethodDialogFragment.getBundle(
                    user.id ?: "", selectedPaymentMethod, user.billing?.cards))
            } else {
                navigate(R.id.addPaymentMethodDialogFragment,
                    AddPaymentMethodDialogFragment.getBundle("", PaymentMethod().apply { isLocal = true }))
            }
        }
        checkout_guest_phone.setupPhone {}
        checkout_placeorder.setOnSafeClickListener { placeOrder() }
    }

    private fun setupGooglePay() {
        // The production flag is true when the build type contains "release". The currency is CAD
        // only when the restaurant's country is "CAN"; it is USD otherwise, including when no
        // restaurant is present.
        googlePayUtil = GooglePayUtil(requireActivity(), BuildConfig.BUILD_TYPE.contains("release"),
            if (retrieveRestaurant()?.address?.country == "CAN") "CAD" else "USD")
        if (MemoryStorage.user == null) setupGuestCheckoutObservers() else setupGooglePayObservers()
        googlePayViewModel.setupGooglePaymentObservers(googlePayUtil)
        // The answer comes back through isGooglePayAvailable to onGooglePayAvailable.
        googlePayUtil.checkGooglePayAvailability()
    }

    // Google Pay is offered when no card is chosen; its payment data places the order
    private fun onGooglePayAvailable(available: Boolean) {
        // Fills in Google Pay only when nothing is chosen, so a saved or local card keeps
        // priority.
        if (available && selectedPaymentMethod == null) {
            selectedPaymentMethod = PaymentMethod(type = "GooglePay")
            updatePaymentMethod()
        }
    }

    private fun onGooglePayData(data: JSONObject?) {
        data?.let {
            // The JSON payment data becomes the token, so placeOrder skips the sheet request and
            // goes on to submit.
            selectedPaymentMethod = PaymentMethod(type = "GooglePay", token = it.toString())
            placeOrder()
        }
    }

    private fun setupGooglePayObservers() {
        if (!::googlePayAvailabilityObserver.isInitialized) googlePayAvailabilityObserver = Observer(::onGooglePayAvailable)
        googlePayViewModel.isGooglePayAvailable.observe(viewLifecycleOwner, googlePayAvailabilityObserver)
        if (!::googlePayDataObserver.isInitialized) googlePayDataObserver = Observer(::onGooglePayData)
        googlePayViewModel.googlePayData.observe(viewLifecycleOwner, googlePayDataObserver)
    }

    private fun setupGuestCheckoutObservers() {
        if (!::googlePayAvailabilityGuestObserver.isInitialized) {
            googlePayAvailabilityGuestObserver = Observer(::onGooglePayAvailable)
        }
        googlePayViewModel.isGooglePayAvailable.observe(viewLifecycleOwner, googlePayAvailabilityGuestObserver)
        if (!::googlePayDataGuestObserver.isInitialized) googlePayDataGuestObserver = Observer(::onGooglePayData)
        googlePayViewModel.googlePayData.observe(viewLifecycleOwner, googlePayDataGuestObserver)
    }

    internal fun validateOrder(shoppingCart: ShoppingCart) {
        // The fulfillment method is copied from the options before each validation. updateView
        // relies on it to decide whether to show the delivery fee row.
        shoppingCart.fulfillmentMethod = shoppingCart.orderOptions?.selectedDeliveryType
        ModalUtils.showLoadingModal(requireActivity())
        orderViewModel.validateOrder(shoppingCart)
    }

    private fun changeOrderOptions(cart: ShoppingCart, orderOptions: OrderOptions) {
        cart.orderOptions = orderOptions
        updateOrderOptions()
        ModalUtils.showLoadingModal(requireActivity())
        // Loads the menu for the new time, sending empty strings when the restaurant id or time is
        // missing. The outcome arrives on restaurantViewModel.serverResponse.
        restaurantViewModel.getMenu(cart.restaurantId ?: "", orderOptions.selectedTime.getCnWhen() ?: "")
    }

    internal fun validateForOrderOptionChange() {
        retrieveShoppingCart()?.let { cart ->
            cart.cnWhen = cart.orderOptions?.selectedTime.getCnWhen()
            MemoryStorage.invokeShoppingCartChangeObserver()
            updateOrderOptions()
            validateOrder(cart)
        }
    }

    internal fun showMenuExpiredModal() {
        updateOrderOptions()
        // The button reopens order options so the user can pick a time or type for which the menu
        // is available.
        ModalUtils.displayInfoModal(requireContext(), title = getString(R.string.checkout_menu_unavailable_title),
            message = getString(R.string.checkout_menu_unavailable_body),
            button_1_text = getString(R.string.checkout_change_order_options), button_1_method = { showOrderOptions() })
    }

    private fun showOrderOptions() {
        val cart = retrieveShoppingCart() ?: return
        val restaurant = retrieveRestaurant() ?: return
        navigate(R.id.orderOptionDialogFragment,
            OrderOptionDialogFragment.getBundle(restaurant, cart, true, CheckoutFragment::class.java.simpleName))
    }

    private fun updateOrderOptions() {
        val options = retrieveShoppingCart()?.orderOptions ?: return
        // The header reads as type, then ", ", then time. For example, delivery with no selected
        // time shows the delivery label followed by ", " and the ASAP text. Any type other than
        // delivery or curbside is labelled as pickup.
        checkout_orderoptions.text = getString(when (options.selectedDeliveryType) {
            "delivery" -> R.string.fulfillmentOption_delivery
            "curbside" -> R.string.fulfillmentOption_curbside
            else -> R.string.fulfillmentOption_pickup
        }) + ", " + (options.selectedTime?.getDeliveryDate() ?: getString(R.string.asap))
        val detail = when (options.selectedDeliveryType) {
            "delivery" -> options.selectedAddress?.deliveryAddressFormat
            "curbside" -> options.curbside?.vehicle?.getVehicleInfoText()
            else -> null
        }
        checkout_fulfillment_detail.text = detail
        // The detail line is hidden for pickup and whenever there is no address or vehicle text.
        checkout_fulfillment_detail.visibility = if (detail.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateView(cart: ShoppingCart) {
        orderAdapter.updateList(cart.items ?: arrayListOf())

        // Each row holds a label, a formatted amount and an optional description that the promo
        // modal shows.
        val prices = arrayListOf<Triple<String, String, String?>>()
        cart.subtotal?.let { prices.add(Triple(getString(R.string.subtotal), it.convertToCurrency(), null)) }
        cart.salesTax?.let { prices.add(Triple(getString(R.string.taxes), it.convertToCurrency(), null)) }
        if (cart.fulfillmentMethod == "delivery") {
            cart.deliveryFee?.let { prices.add(Triple(getString(R.string.delivery_fee), it.convertToCurrency(), null)) }
        }
        cart.miscFee?.let { fee ->
            if ((fee.amount ?: 0.0) > 0) prices.add(Triple(fee.label ?: "", fee.amount!!.convertToCurrency(), null))
        }
        cart.discounts?.forEach {
            // Discounts are shown negated, so an amount of 5.0 is formatted from -5.0. A missing
            // amount becomes -0.0.
            prices.add(Triple(if (it.isMembership()) it.name ?: "" else getString(R.string.promo),
                (-(it.amount ?: 0.0)).convertToCurrency(), it.description ?: it.name))
        }
        cart.credits?.forEach {
            // Only a credit named exactly "GarreRo Bucks" gets the generic credit label; any other
            // credit is labelled with its description.
            prices.add(Triple(if (it.name == "GarreRo Bucks") getString(R.string.credit) else it.description ?: "",
                (-(it.amount ?: 0.0)).convertToCurrency(), null))
        }
        cart.tip?.takeIf { it > 0 }?.let { prices.add(Triple(getString(R.string.tip), it.convertToCurrency(), null)) }
        priceAdapter.updateList(prices)
        checkout_total.text = (cart.totalDue ?: 0.0).convertToCurrency()

        val subtotal = cart.subtotal ?: 0.0
        val tip = cart.tip ?: 0.0
        val tips = arrayListOf(15, 18, 20).map { percent ->
            val amount = Math.round(subtotal * percent) / 100.0
            // A preset is checked only when the tip is positive and exactly equals its computed
            // amount.
            TipButton(percentage = "$percent%", amount = amount, isChecked = tip > 0 && tip == amount)
        }
        // A positive tip that matches no preset counts as "other". The appended last button
        // carries that tip in that case, and 0.0 otherwise.
        val isOther = tip > 0 && tips.none { it.isChecked }
        tipAdapter.updateList(ArrayList(tips + TipButton(null, if (isOther) tip else 0.0, true, isOther)))
    }

    private fun setTip(amount: Double) {
        retrieveShoppingCart()?.let {
            it.tip = amount
            validateOrder(it)
        }
    }

    private fun showCustomTipModal() {
        val modalName = "Custom Tip"
        ModalUtils.EditTextModal(requireContext(), title = getString(R.string.checkout_custom_tip),
            hint = 0.0.convertToCurrency(), button_text = getString(R.string.save),
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, maxTextLength = 7,
            button_method = { text ->
                text.replace("$", "").toDoubleOrNull()?.takeIf { it >= 0 }?.let { setTip(Math.round(it * 100) / 100.0) }
            }).apply {
            setOnDismissListener(CheckoutFragmentShowCustomTipModalInlinedApplyLambda1(modalName))
            show()
        }
        EmbraceUtils.viewScreen(modalName)
    }

    private fun updatePaymentMethod() {
        // The frame is cleared first, so it always holds exactly one row.
        checkout_payment_frame.removeAllViews()
        val card = selectedPaymentMethod
        val row = layoutInflater.inflate(R.layout.view_validatefragment_selectedpayment, checkout_payment_frame, false)
        // The icon is chosen by card type, with an empty type when no card is chosen.
        row.findViewById<ImageView>(R.id.vfsp_image).setImageResource(PaymentUtils.getCardIcon(card?.type ?: ""))
        row.findViewById<TextView>(R.id.vfsp_info).text = when {
            card == null -> getString(R.string.addcard)
            card.type == "GooglePay" -> getString(R.string.paymentMethod_googlepay)
            else -> getString(R.string.card_ending_in, card.lastFour)
        }
        checkout_payment_frame.addView(row)
    }

    private fun validateForErrors(cart: ShoppingCart) {
        // Takes the first error whose code is not 34002 and stops when there is none. Codes 35001
        // and 35002 also clear the argument cart's promoCode.
        val error = cart.errors?.firstOrNull { it.code != "34002" } ?: return
        if (error.code == "35001" || error.code == "35002") {
            retrieveShoppingCart()?.promoCode = null
            ModalUtils.displayInfoModal(requireContext(), message = error.message ?: "",
                button_1_text = getString(R.string.ok), button_1_method = CheckoutFragmentValidateForErrorsClosure1x1x5)
        } else {
            ModalUtils.displayInfoModal(requireContext(), message = error.message ?: "",
                button_1_text = getString(R.string.ok), button_1_method = CheckoutFragmentValidateForErrorsClosure1x1x6)
        }
    }

    private fun validateGuestFields(): Boolean {
        var isValid = true
        // Every field is checked and marked before the result is returned, so all errors show at
        // once instead of stopping at the first one.
        fun check(field: CustomEditText, error: String?) {
            field.setError(error, error != null)
            if (error != null) isValid = false
        }
        val required = getString(R.string.checkout_field_required)
        listOf(checkout_guest_firstname, checkout_guest_lastname).forEach { field ->
            val name = field.editText.text.toString().trim()
            check(field, when {
                name.isEmpty() -> required
                !RegexLibrary.nameValidation.matches(name) -> getString(R.string.special_characters_error)
                else -> null
            })
        }
        check(checkout_guest_email, when {
            checkout_guest_email.editText.text.isEmpty() -> required
            !checkout_guest_email.isValidEmail() -> getString(R.string.checkout_invalid_email)
            else -> null
        })
        check(checkout_guest_phone, when {
            checkout_guest_phone.editText.text.isEmpty() -> required
            !checkout_guest_phone.isValidPhone -> getString(R.string.checkout_invalid_phone)
            else -> null
        })
        return isValid
    }

    internal fun placeOrder() {
        val cart = retrieveShoppingCart() ?: return
        val user = MemoryStorage.user
        // Guests must pass field validation; signed-in users skip it.
        if (user == null && !validateGuestFields()) return
        val card = selectedPaymentMethod
        if (card == null) {
            ModalUtils.displayInfoModal(requireContext(), message = getString(R.string.checkout_add_payment),
                button_1_text = getString(R.string.ok))
            return
        }
        // Ordering needs a validated cart from the view model. Without one, this tap only starts
        // validation and places nothing.
        val validated = orderViewModel.shoppingCart.value
        if (validated == null) {
            validateOrder(cart)
            return
        }
        // Google Pay pays with the payment data its sheet gives for the validated total (onGooglePayData), once
        if (card.type == "GooglePay" && card.token == null) {
            // The sheet is requested for the validated total, or for 0.0 if the total is missing.
            googlePayUtil.requestPaymentData(validated.totalDue ?: 0.0)
            return
        }
        // Resets the stored method to have no token, so the next attempt asks the sheet again. The
        // local card still carries the token for this order.
        if (card.type == "GooglePay") selectedPaymentMethod = PaymentMethod(type = "GooglePay")
        if (user != null) placeUserOrder(user, cart, card) else placeGuestOrder(cart, card)
    }

    private fun placeUserOrder(user: User, cart: ShoppingCart, card: PaymentMethod) {
        // Without a phone number the phone modal opens instead, and this attempt stops.
        if (user.phone.number.isNullOrEmpty()) {
            val modalName = "Phone Number"
            ModalUtils.PhoneModal(requireContext(), button_method = CheckoutFragmentPlaceUserOrderClosure(user)).apply {
                setOnDismissListener(CheckoutFragmentPlaceUserOrderInlinedApplyLambda1(modalName))
                show()
            }
            EmbraceUtils.viewScreen(modalName)
            return
        }
        // A saved card without a CVV goes to the CVV dialog, whose result comes back with the
        // dialog's name and calls placeOrder again. Local cards and Google Pay skip this step.
        if (!card.isLocal && card.type != "GooglePay" && card.cvv.isNullOrEmpty()) {
            navigate(R.id.verifyCvvDialogFragment, VerifyCvvDialogFragment.getBundle(card))
            return
        }
        // prepareCart already marks the order as in progress and shows the loading modal before
        // the view-model cart is read.
        val placeOrderShoppingCart = prepareCart(cart, user, card)
        val viewModelShoppingCart = orderViewModel.shoppingCart.value ?: return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener(CheckoutFragmentPlaceUserOrderClosure3x1x2<String>(placeOrderShoppingCart))
            .addOnCompleteListener(CheckoutFragmentPlaceUserOrderInlinedLetLambda1<String>(
                placeOrderShoppingCart, viewModelShoppingCart, this))
    }

    private fun placeGuestOrder(cart: ShoppingCart, card: PaymentMethod) {
        // The guest customer is built from the trimmed form fields and the phone field's number.
        val guestUser = User(
            firstName = checkout_guest_firstname.editText.text.toString().trim(),
            lastName = checkout_guest_lastname.editText.text.toString().trim(),
            email = checkout_guest_email.editText.text.toString().trim(),
            phone = Phone(checkout_guest_phone.getPhoneNumber())
        )
        val placeOrderShoppingCart = prepareCart(cart, guestUser, card)
        val viewModelShoppingCart = orderViewModel.shoppingCart.value ?: return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener(CheckoutFragmentPlaceGuestOrderClosure1x1x1<String>(placeOrderShoppingCart))
            .addOnCompleteListener(CheckoutFragmentPlaceGuestOrderInlinedLetLambda1<String>(
                placeOrderShoppingCart, viewModelShoppingCart, this, guestUser))
    }

    private fun prepareCart(cart: ShoppingCart, customer: User, card: PaymentMethod): ShoppingCart {
        isPlacingOrder = true
        ModalUtils.showLoadingModal(requireActivity())
        // Runs before each submission. fetchNextPaymentStatus later polls orderPollingDelay for
        // its waits.
        orderViewModel.initiatePollingList()
        return cart.copy().apply {
            // The customer is set on the result of cart.copy(), with billing that holds only the
            // chosen card.
            this.customer = customer.copy(billing = Billing().apply { this.card = card })
        }
    }

    private fun handleOrder(order: Order) {
        val errors = order.errors
        // Three outcomes: an error, a final status, or anything else, which schedules another
        // status check.
        when {
            !errors.isNullOrEmpty() -> {
                isPlacingOrder = false
                ModalUtils.dismissLoadingModal()
                val error = errors.first()
                doAsync { Analytics.purchaseFailure(order.id ?: "", error.code ?: "", retrieveShoppingCart()) }
                when {
                    // When any error has code 34002, no message is shown, although analytics and
                    // the loading dismissal still run. Code 36001 reopens adding a payment method,
                    // pre-filled with the current method.
                    errors.any { it.code == "34002" } -> Unit
                    error.code == "36001" -> selectedPaymentMethod?.let {
                        navigate(R.id.addPaymentMethodDialogFragment,
                            AddPaymentMethodDialogFragment.getBundle(MemoryStorage.user?.id ?: "", it))
                    }
                    else -> ModalUtils.displayInfoModal(requireContext(), message = error.message ?: "",
                        button_1_text = getString(R.string.ok))
                }
            }
            // These four statuses end placement, and Canceled also goes to the confirmation
            // screen.
            order.status in listOf("Submitted", "Accepted", "Completed", "Canceled") -> orderSuccess(order)
            else -> fetchNextPaymentStatus()
        }
    }

    internal fun fetchNextPaymentStatus() {
        val orderId = orderViewModel.orderConfirmation.value?.id
        // Each check takes the next delay. Every result returns through orderConfirmation to
        // handleOrder, so polling repeats until a final status or error arrives, or until the id
        // or delays run out. Either of those two cases shows the unknown-status dialog.
        val delay = orderViewModel.orderPollingDelay?.poll()
        if (orderId != null && delay != null) {
            orderViewModel.getOrderPaymentStatus(orderId, delay)
        } else {
            showUnknownOrderStatus()
        }
    }

    internal fun showUnknownOrderStatus() {
        isPlacingOrder = false
        ModalUtils.dismissLoadingModal()
        navigate(R.id.unknownPaymentStatusDialogFragment,
            UnknownPaymentStatusDialogFragment.getBundle(orderViewModel.orderConfirmation.value?.id ?: ""))
    }

    private fun orderSuccess(order: Order) {
        isPlacingOrder = false
        ModalUtils.dismissLoadingModal()
        doAsync { Analytics.purchaseSuccess(order) }
        // After success the recent order id is recorded, and the local card and shopping cart are
        // cleared before the confirmation screen opens.
        MemoryStorage.recentOrderId = order.id
        MemoryStorage.localCard = null
        MemoryStorage.clearShoppingCart()
        if (MemoryStorage.user != null) {
            // The confirmation screen depends on whether a user is signed in.
            navigate(R.id.userConfirmationFragment, UserConfirmationFragment.getBundle(order, retrieveRestaurant()))
        } else {
            navigate(R.id.guestConfirmationFragment, GuestConfirmationFragment.getBundle(order, retrieveRestaurant()))
        }
    }
}
