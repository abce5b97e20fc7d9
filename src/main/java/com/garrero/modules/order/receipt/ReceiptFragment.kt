/*
 * Shows the receipt for a past order and lets the user reorder it. The order comes from the
 * arguments, either as a serialized Order or as an id. After a 400 ms delay the lists, view
 * models, menu observer and click handlers are set up. The bundled order is rendered at once, and
 * each confirmation that OrderViewModel fetches renders the view again. Reorder runs in a fixed
 * sequence: the click checks restaurant availability, waits for the menu if needed, and builds
 * reOrderShoppingCart in validateForReOrder. The validation result on the shoppingCart LiveData
 * then either opens an error dialog or maps the items onto menu copies, stores the cart in
 * MemoryStorage and switches to the menu page.
 */
package com.garrero.modules.order.receipt

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.garrero.modules.checkout.itemExpiredDialog.ItemsAvailableDialogFragment
import com.garrero.modules.checkout.price.CheckoutPriceCellViewHolder
import com.garrero.modules.mainViewPager.PageSwitcher
import com.garrero.modules.navBarMenu.orderHistory.OrderHistoryFragment
import com.garrero.modules.order.orderSummary.ConfirmationOrderViewHolder
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.MemoryStorageViewModel
import com.garrero.viewModels.OrderViewModel
import com.zalrofen.models.Billing
import com.zalrofen.models.MenuItemUI
import com.zalrofen.models.Meta
import com.zalrofen.models.Order
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.extensions.convertToLocalDateTime
import com.zalrofen.services.extensions.getFulfillmentDateWithTime
import com.zalrofen.services.extensions.getLastFourFromCardNumber
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemDecorations.VerticalDividerItemDecoration
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.TextViewTopLeft
import com.zalrofen.services.utils.PaymentUtils
import com.zalrofen.services.utils.RestaurantUtils
import com.google.android.material.button.MaterialButton
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ReceiptFragment: BaseFragment() {

    companion object {
        /**
         * Argument key for an id-only receipt; retrieveOrderId reads it.
         */
        const val receiptKey = "receiptKey"

        /**
         * Stores the whole Order under resultKey, which retrieveOrder reads, so the receipt can be
         * drawn before the detail request returns.
         */
        fun getBundle(order: Order): Bundle {
            return Bundle().apply {
                putSerializable(resultKey, order)
            }
        }

        /**
         * With only an id, the screen fills in when getOrderDetail delivers a confirmation.
         */
        fun getBundle(orderId: String): Bundle {
            return Bundle().apply {
                putString(receiptKey, orderId)
            }
        }
    }

    override var statusBarColor: Int? = SC_LIGHT
    /**
     * Also passed to Analytics.startOrder as the screen the reorder started from.
     */
    override var screenName: String = "Order Receipt"

    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * Used with ViewModelProvider(this), so both view models are scoped to this fragment.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    internal lateinit var orderViewModel: OrderViewModel
    internal lateinit var memoryStorageViewModel: MemoryStorageViewModel

    private lateinit var orderSummaryAdapter: NonPaginatedAdapterRecylerview<ShoppingCartItem>
    /**
     * Each row is label, formatted amount and an optional detail that is shown when a promo row is
     * tapped.
     */
    internal lateinit var priceAdapter: NonPaginatedAdapterRecylerview<Triple<String, String, String?>>

    /**
     * Read once when the fragment is constructed, so a later reorder selection does not change it;
     * showOrderingUnavailable restores the selection to this id. It is empty when nothing was
     * selected, and then no location matches.
     */
    private val currentRestaurantId: String = MemoryStorage.selectedRestaurant?.id ?: ""
    /**
     * Stays null until validateForReOrder builds it. Once it is non-null, a further reorder tap
     * validates again directly instead of waiting for a menu change.
     */
    internal var reOrderShoppingCart: ShoppingCart? = null

    /**
     * Assigned in setupReOrderMenuObservable, which must run before the reorder click can register
     * it.
     */
    internal lateinit var menuChangeObserver: Observer<Boolean>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_receipt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An explicit id argument takes precedence; otherwise the id of the bundled order is used.
        var orderId = retrieveOrderId()
        if (orderId == null) {
            orderId = retrieveOrder()?.id
        }

        orderId?.let {
            val orderNumberTextView = requireView().findViewById<TextView>(R.id.receipt_order_number)
            orderNumberTextView.text = getString(R.string.order_number, it)
            MemoryStorage.clearRecentOrder(it)
        }

        // The loading modal stays up until updateView or an error path dismisses it.
        ModalUtils.showLoadingModal(requireActivity())

        // The order of calls matters. The adapters must exist before updateView calls updateList
        // on them, or the lateinit access throws. The observer and view models must exist before
        // the reorder click uses them.
        handler.postDelayed({
            setupOrderDetails()
            setupPaymentList()
            setupViewModels()
            setupReOrderMenuObservable()
            setupInteractions()

            // The bundled order is drawn right away; the fetched confirmation redraws it later
            // through the orderConfirmation observer.
            retrieveOrder()?.let {
                updateView(it)
            }
        }, 400)
    }

    /**
     * Receives the dialog's class name when the user accepts the items that are still available.
     * The cart items are replaced with the validated ones and the cart is marked partial before
     * continuing. An empty list does nothing.
     */
    override fun updateParentFragmentWithSuccess(vararg data: Any?) {
        // response when in reorder and user selects "add available items"
        data.firstOrNull()?.let {
            if (it == ItemsAvailableDialogFragment::class.simpleName) {
                val validatedShoppingCart = orderViewModel.shoppingCart.value
                validatedShoppingCart?.items?.let { newItems ->
                    if (newItems.isNotEmpty()) {
                        reOrderShoppingCart?.items = newItems
                        reOrderShoppingCart?.isPartialReorder = true
                        proceedToReOrder()
                    }
                }
            }
        }
    }


    private fun retrieveOrder(): Order? {
        // Safe cast: the result is null when the argument is missing or of another type.
        return arguments?.getSerializable(resultKey) as? Order
    }

    private fun retrieveOrderId(): String? {
        return arguments?.getString(receiptKey)
    }

    override fun onBackPressed() {
        // Back navigation leaves MemoryStorage as it is; only the close button clears it.
        dismiss()
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.receipt_close)?.setOnSafeClickListener {
            // Clearing happens before navigation, so the next screen sees empty storage.
            MemoryStorage.clearData()
            dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.receipt_reorder).setOnSafeClickListener {
            // Uses the latest confirmation's cart, copied with the confirmation id attached.
            var orderShoppingCart = orderViewModel.orderConfirmation.value?.orderShoppingCart

            if (orderShoppingCart != null) {
                orderShoppingCart = orderShoppingCart.copy(
                    orderConfirmationId = orderViewModel.orderConfirmation.value?.id
                )

                // If the restaurant is not among the company locations, control falls through to
                // the generic error below.
                val restaurant = MemoryStorage.company?.locations?.firstOrNull { x -> x.id == orderShoppingCart.restaurantId }
                if (restaurant != null) {
                    Analytics.attemptReorder(orderShoppingCart, restaurant)
                    // A null fulfillment method is treated as pickup. For example, a delivery
                    // order at a location open only for pickup leads to the switch-to-pickup
                    // offer, and a location open for neither logs and shows the generic error.
                    if (RestaurantUtils.isAvailableNowForASAP(restaurant, orderShoppingCart.fulfillmentMethod ?: "pickup")) {
                        // A cart built on an earlier tap can be validated again without waiting
                        // for the menu.
                        if (reOrderShoppingCart != null) {
                            validateForReOrder()
                        } else {
                            // The observer is registered before the restaurant is selected.
                            // Validation then runs only once menuChangedObservable emits while
                            // MemoryStorage.restaurantMenu is set.
                            memoryStorageViewModel.menuChangedObservable.observe(viewLifecycleOwner, menuChangeObserver)
                            MemoryStorage.selectedRestaurant = restaurant
                        }
                    } else if (orderShoppingCart.fulfillmentMethod == "delivery" && RestaurantUtils.isAvailableNowForASAP(restaurant, "pickup")) {
                        showSwitchToPickup()
                    } else {
                        Timber.e("Restaurant Location ${restaurant.id} - ${restaurant.localeName} is not currently available for ASAP orders for ${orderShoppingCart.fulfillmentMethod}")
                        showGenericError()
                    }
                    // Returning here skips the generic error, which is meant only for a missing
                    // cart or restaurant.
                    return@setOnSafeClickListener
                }
            }
            showGenericError()
        }
    }

    private fun dismiss() {
        // When opened from order history, the fragment pops back; otherwise it jumps to the home
        // page of the main fragment.
        if (parentName == OrderHistoryFragment::class.java.simpleName) {
            navController?.popBackStack()
        } else {
            navigateToMainFragment(PageSwitcher.Page.HOME, true)
        }
    }

    private fun navigateToMainFragment(page: PageSwitcher.Page, smoothScroll: Boolean) {
        // Switches the pager page first, then pops everything above mainFragment and keeps
        // mainFragment itself.
        router?.viewPagerDisplay(page, smoothScroll)
        navController?.popBackStack(R.id.mainFragment, false)
    }

    private fun proceedToReOrder() {
        reOrderShoppingCart?.let {
            // Rebuilds the order options. The delivery type comes from the cart, a delivery order
            // gets the address from the confirmation's customer, and selectedTime is cleared.
            it.orderOptions = OrderOptions().apply {
                selectedDeliveryType = it.fulfillmentMethod ?: "pickup"
                if (it.fulfillmentMethod == "delivery") {
                    orderViewModel.orderConfirmation.value?.customer?.delivery?.address?.let { address ->
                        selectedAddress = address
                    }
                }
                selectedTime = null
            }
            // The cart is handed over through MemoryStorage before the menu page is shown without
            // smooth scrolling.
            MemoryStorage.shoppingCart = it
            Analytics.startOrder(screenName, it)
            navigateToMainFragment(PageSwitcher.Page.MENU, false)
        }
    }

    // Validates the reorder once the restaurant menu has been loaded
    private fun setupReOrderMenuObservable() {
        menuChangeObserver = Observer {
            // Emissions are ignored while no menu is loaded. After one validation, all observers
            // for this lifecycle owner are removed, so it runs once per registration.
            if (MemoryStorage.restaurantMenu != null) {
                validateForReOrder()
                memoryStorageViewModel.menuChangedObservable.removeObservers(viewLifecycleOwner)
            }
        }
    }

    internal fun validateForReOrder() {
        // Rebuilt from the confirmation on every call. The copy clears paymentMethodId, sets meta,
        // the partial flag, the current menu id and the confirmation id. If there is no
        // confirmation, the cart stays null and nothing is sent.
        reOrderShoppingCart = orderViewModel.orderConfirmation.value?.orderShoppingCart?.copy(
            paymentMethodId = "",
            meta = Meta("android_v3"),
            isPartialReorder = true,
            restaurantMenuId = MemoryStorage.restaurantMenu?.id,
            orderConfirmationId = orderViewModel.orderConfirmation.value?.id
        )
        reOrderShoppingCart?.let {
            ModalUtils.showLoadingModal(requireActivity())
            // A delivery reorder carries the original customer with an empty Billing.
            if (it.fulfillmentMethod == "delivery") {
                orderViewModel.orderConfirmation.value?.customer?.let { customer ->
                    it.customer = customer.copy(billing = Billing())
                }
            }
            // The result arrives through the shoppingCart observer set up in setupViewModels.
            orderViewModel.validateOrder(it)
        }
    }

    /**
     * Matches each cart item to a menu item. Items with more than one size match by size option
     * id; the others match by menu item id. For example, an item whose id equals the second size
     * option's id matches that menu item, and only index 1 becomes checked.
     */
    private fun getMenuForReorderItemValidation(reorderShoppingCart: ShoppingCart) {
        val menuItems : List<MenuItemUI>? = (MemoryStorage.restaurantMenu?.sortedMenuCategories?.flatMap { it.menuItemUIs })
        reorderShoppingCart.items?.forEach { item ->
            menuItems?.firstOrNull { menuItem: MenuItemUI ->
                if (menuItem.sizeOptions.size > 1) {
                    menuItem.sizeOptions.any { it.id == item.id }
                } else {
                    menuItem.id == item.id
                }
            }.let { menuItem ->
                if (menuItem != null) {
                    // deep copy through serialization so the menu's item stays untouched
                    item.menuItemUI = ByteArrayOutputStream().let { byteStream ->
                        ObjectOutputStream(byteStream).use { it.writeObject(menuItem) }
                        // The serialization round trip gives the item its own MenuItemUI, so
                        // setting checked flags does not touch the loaded menu.
                        ObjectInputStream(ByteArrayInputStream(byteStream.toByteArray())).use { it.readObject() as MenuItemUI }
                    }
                    // The result is -1 when no size id matches, for example a single-size item,
                    // and then every size is left unchecked.
                    val checkedIndex = item.menuItemUI?.sizeOptions?.indexOfFirst { it.id == item.id }
                    item.menuItemUI?.sizeOptions?.forEachIndexed { index, menuSize ->
                        menuSize.isChecked = index == checkedIndex
                    }
                    // For each item category, the menu's modifier pair with the same category id
                    // gets a checked button for each modifier id the item holds.
                    item.modifierCategories.forEach { modifierCategory ->
                        item.menuItemUI?.modifiers?.firstOrNull { it.first.id == modifierCategory.id }?.let {
                            modifierCategory.modifiers?.forEach { modifierId ->
                                it.second.firstOrNull { modifierRbtn->
                                    modifierRbtn.modifierId == modifierId }?.isChecked = true
                            }
                        }
                    }
                } else {
                    // An unmatched item keeps its previous menuItemUI and is only logged.
                    Timber.e(">>> Items not found")
                }
            }
        }
    }

    private fun setupViewModels() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)

        orderViewModel = viewModelProvider.get(OrderViewModel::class.java)
        memoryStorageViewModel = viewModelProvider.get(MemoryStorageViewModel::class.java)
        // Starts the menu observable that the reorder flow listens to.
        memoryStorageViewModel.initiateMenuObservable()

        // Every confirmation emission redraws the whole receipt.
        orderViewModel.orderConfirmation.observe(viewLifecycleOwner, { data ->
            updateView(data)
        })

        // Each emission is a validation result from validateOrder; updateParentFragmentWithSuccess
        // reads the same value.
        orderViewModel.shoppingCart.observe(viewLifecycleOwner, { data ->
            ModalUtils.dismissLoadingModal()
            val hasErrors = validateForErrors(data)
            if (!hasErrors) {
                reOrderShoppingCart?.items = data.items
                // Each item gets a new unique id. Modifier ids are rebuilt from the selections,
                // with a null id becoming "". Categories without selections keep their modifiers.
                reOrderShoppingCart?.items?.forEach {
                    it.generateUniqueId()
                    it.modifierCategories.forEach { m->
                        if (m.selections.isNotEmpty()) {
                            m.modifiers = ArrayList(m.selections.map { s-> s.id ?: "" })
                        }
                    }
                }
                getMenuForReorderItemValidation(data) // maps the actual items from the menu to order items
                proceedToReOrder()
            } else {
                // This runs in addition to any dialog that validateForErrors already opened, and
                // it stops the menu observer.
                showOrderingUnavailable()
                memoryStorageViewModel.menuChangedObservable.removeObserver(menuChangeObserver)
            }
        })

        orderViewModel.serverResponse.observe(viewLifecycleOwner, { data ->
            if (!data.isSuccessful!!) {
                ModalUtils.dismissLoadingModal()
                ModalUtils.displayInfoModal(
                    requireContext(),
                    message = data.reason ?: "",
                    button_1_text = getString(R.string.ok)
                )
            }
            // Clears the stored response after each emission.
            orderViewModel.serverResponse.postValue(null)
        })

        // Here the bundled order's id wins over the id argument, the reverse of onViewCreated.
        // With neither, an empty id is requested.
        val orderId = retrieveOrder()?.id ?: retrieveOrderId()
        orderViewModel.getOrderDetail(orderId ?: "")
    }

    private fun setupOrderDetails() {
        orderSummaryAdapter = NonPaginatedAdapterRecylerview(
            requireContext(),
            null,
            viewHolderClasses = arrayOf(
                ConfirmationOrderViewHolder::class
            )
        )
        // Order lines use a vertical list separated by the divider drawable.
        requireView().findViewById<RecyclerView>(R.id.receipt_sv_ordersummary_list).apply {
            layoutManager = LinearLayoutManager(this@ReceiptFragment.context)
            addItemDecoration(VerticalDividerItemDecoration(resources.getDrawable(R.drawable.s_divider_rectangle, null)))
            adapter = orderSummaryAdapter
        }
    }

    private fun setupPaymentList() {
        priceAdapter = NonPaginatedAdapterRecylerview(
            requireContext(),
            object :
                AdapterClickListener {
                // Only promo rows react to a tap, and only when they carry a detail; that detail
                // is shown in an info modal.
                override fun onClick(v: View, position: Int) {
                    val item = priceAdapter.getItem(position)
                    if (item != null && item.first == getString(R.string.promo)) {
                        item.third?.let { third ->
                            ModalUtils.displayInfoModal(requireContext(), title = getString(R.string.promo_added), message = third, button_1_text = getString(R.string.ok))
                        }
                    }
                }
            },
            viewHolderClasses = arrayOf(
                CheckoutPriceCellViewHolder::class
            )
        )
        requireView().findViewById<RecyclerView>(R.id.receipt_sv_subprice_list).apply {
            layoutManager = LinearLayoutManager(this@ReceiptFragment.context)
            adapter = priceAdapter
        }
    }

    private fun updateView(order: Order) {
        requireView().findViewById<TextView>(R.id.receipt_restaurant_name).text = order.restaurant?.localeName

        // Canceled overrides the fulfillment label. An unknown method shows the capitalized
        // status, or nothing if there is no status.
        requireView().findViewById<TextView>(R.id.receipt_fulfilment_type).text = when {
            order.status == "Canceled" -> getString(R.string.order_status_cancelled)
            order.fulfillmentMethod == "delivery" -> getString(R.string.order_status_delivery)
            order.fulfillmentMethod == "curbside" -> getString(R.string.order_status_curbside)
            order.fulfillmentMethod == "pickup" -> getString(R.string.order_status_pickup)
            order.fulfillmentMethod == "dine_in" -> getString(R.string.order_status_dinein)
            else -> order.status?.capitalize() ?: ""
        }
        requireView().findViewById<TextView>(R.id.receipt_fulfilment_type).setTextColor(
            if (order.status == "Canceled") {
                resources.getColor(R.color.RE1, null)
            } else {
                resources.getColor(R.color.BA5, null)
            }
        )

        // Takes the first non-null of estimatedArrival, estimatedPickup and createdAt, parses it
        // with the yyyyMMddHHmm pattern and formats it. It is empty when there are no times or the
        // conversion gives null.
        requireView().findViewById<TextView>(R.id.receipt_date).text = order.fulfillmentTimes?.let { fulfillmentTimes ->
            (fulfillmentTimes.estimatedArrival ?: fulfillmentTimes.estimatedPickup ?: fulfillmentTimes.createdAt)?.convertToLocalDateTime("yyyyMMddHHmm")?.let { localDateTime ->
                localDateTime.getFulfillmentDateWithTime()
            }
        } ?: ""

        orderSummaryAdapter.updateList(order.items)
        updateAddressInfo(order)
        updatePaymentMethod(order)
        // A canceled order shows a single zero subtotal and a zero total instead of its charges.
        if (order.status == "Canceled") {
            updatePaymentListForCancelledOrders(order)
        } else {
            updatePaymentList(order)
        }

        if (!requireView().findViewById<NestedScrollView>(R.id.receipt_nestedScrollView).isVisible) {
            requireView().findViewById<NestedScrollView>(R.id.receipt_nestedScrollView).isVisible = true
        }

        val orderedRestaurant = MemoryStorage.company?.locations?.firstOrNull { it.id == order.orderShoppingCart?.restaurantId }
        // Reorder is enabled only when the location is known, open for ASAP pickup or delivery,
        // and the order was not curbside. A curbside order at an open location therefore shows
        // reorder_unavailable on a disabled button.
        val isAvailableForASAP = (orderedRestaurant != null && (RestaurantUtils.isAvailableNowForASAP(orderedRestaurant, "pickup") || RestaurantUtils.isAvailableNowForASAP(orderedRestaurant, "delivery"))) && order.orderShoppingCart?.fulfillmentMethod != "curbside"
        requireView().findViewById<MaterialButton>(R.id.receipt_reorder).apply {
            isEnabled = isAvailableForASAP
            text = getString(if (isAvailableForASAP) R.string.reorder else R.string.reorder_unavailable)
        }.apply {
            requireView().findViewById<TextViewTopLeft>(R.id.receipt_disclaimer).isVisible = true

            // Remembers the laid-out y, then places the button below its own bottom by its bottom
            // margin, its height and 10 px. It animates back to the remembered y over 500 ms with
            // overshoot, and this replays on every redraw.
            val originalY = requireView().findViewById<MaterialButton>(R.id.receipt_reorder).y
            requireView().findViewById<MaterialButton>(R.id.receipt_reorder).apply {
                isVisible = true
                y = requireView().findViewById<MaterialButton>(R.id.receipt_reorder).bottom + ((layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) + (requireView().findViewById<MaterialButton>(R.id.receipt_reorder).height) + 10f
            }

            ObjectAnimator.ofFloat(requireView().findViewById<MaterialButton>(R.id.receipt_reorder), "y", originalY ).apply {
                interpolator = OvershootInterpolator()
                duration = 500
                start()
            }
        }

        ModalUtils.dismissLoadingModal()
    }

    private fun updateAddressInfo(order: Order) {
        // Delivery shows the restaurant's city and address and also the customer's delivery
        // address. Other methods hide the delivery group and instructions and show the pickup
        // label with the restaurant address.
        when (order.fulfillmentMethod) {
            "delivery" -> {
                requireView().findViewById<Group>(R.id.receipt_address_delivery_group).isVisible = true
                order.restaurant?.address?.let {
                    requireView().findViewById<TextView>(R.id.receipt_address_pickup_first_line).text = it.city
                    requireView().findViewById<TextView>(R.id.receipt_address_pickup_second_line).text = it.restaurantDetailAddress
                }

                order.customer?.delivery?.address?.let {
                    requireView().findViewById<TextView>(R.id.receipt_address_delivery_first_line).text = getString(R.string.orderoptions_delivery_address)
                    requireView().findViewById<TextView>(R.id.receipt_address_delivery_second_line).text = it.deliveryAddressFormat
                }

                requireView().findViewById<TextView>(R.id.receipt_address_delivery_instructions).text = order.deliveryInstructions ?: ""
                // The instructions view is shown only when the text is non-empty.
                if (requireView().findViewById<TextView>(R.id.receipt_address_delivery_instructions).text.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.receipt_address_delivery_instructions).isVisible = true
                } else {
                    requireView().findViewById<TextView>(R.id.receipt_address_delivery_instructions).isGone = true
                }
            }
            else -> {
                requireView().findViewById<Group>(R.id.receipt_address_delivery_group).isGone = true
                requireView().findViewById<TextView>(R.id.receipt_address_delivery_instructions).isGone = true

                order.restaurant?.address?.let {
                    requireView().findViewById<TextView>(R.id.receipt_address_pickup_first_line).text = getString(R.string.orderoptions_pickup_address)
                    requireView().findViewById<TextView>(R.id.receipt_address_pickup_second_line).text = it.restaurantDetailAddress
                }
            }
        }
    }

    private fun updatePaymentMethod(order: Order) {
        // The frame is cleared on each redraw so that repeated updates do not stack payment views.
        requireView().findViewById<FrameLayout>(R.id.receipt_payment_frame).removeAllViews()
        // Inflated without attaching, then added to the frame manually at the end.
        layoutInflater.inflate(R.layout.view_validatefragment_selectedpayment, requireView().findViewById<FrameLayout>(R.id.receipt_payment_frame), false).apply {
            findViewById<TextView>(R.id.vfsp_info).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            findViewById<TextView>(R.id.vfsp_info).textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            order.customer?.billing?.let { billing ->
                findViewById<ImageView>(R.id.vfsp_image).setImageResource(PaymentUtils.getCardIcon(billing.cardType ?: ""))
                // Wallet payments get a fixed label; any other card type shows its last four
                // digits. Without billing, the layout keeps its default content.
                findViewById<TextView>(R.id.vfsp_info).text = when (billing.cardType) {
                    "ApplePay" -> getString(R.string.paymentMethod_applepay)
                    "GooglePay" -> getString(R.string.paymentMethod_googlepay)
                    else -> getString(R.string.paymentMethod_card_ending_in, billing.cardNumberEnding?.getLastFourFromCardNumber())
                }
            }

            requireView().findViewById<FrameLayout>(R.id.receipt_payment_frame).addView(this)
        }
    }

    private fun updatePaymentList(order: Order) {
        // Row order: subtotal, taxes, delivery fee (delivery only), misc fee, then each discount,
        // each credit and the tip.
        val myItems = mutableListOf<Triple<String, String, String?>>()

        order.itemTotal?.let {
            myItems.add(Triple(getString(R.string.subtotal), it.convertToCurrency(), null))
        }
        order.salesTax?.let {
            myItems.add(Triple(getString(R.string.taxes), it.convertToCurrency(), null))
        }

        if (order.fulfillmentMethod == "delivery") {
            order.deliveryFee?.let {
                myItems.add(Triple(getString(R.string.delivery_fee), it.convertToCurrency(), null))
            }
        }

        // The misc fee is listed only when its amount is above zero and it has a label.
        if ((order.miscFee?.amount ?: 0.0) > 0) {
            order.miscFee?.label?.let {
                myItems.add(Triple(order.miscFee?.label!!, order.miscFee?.amount!!.convertToCurrency(), null))
            }
        }

        // Discounts are shown negated. For example, an amount of 2.5 becomes -2.5 formatted as
        // currency. The detail is the description, or the name when there is none.
        order.discounts?.forEach { discount ->
            myItems.add(Triple(
                getString(R.string.promo),
                (discount.amount!! * -1).convertToCurrency(),
                discount.description ?: discount.name))
        }

        order.credits?.forEach {
            // This credit name gets the generic credit label; other credits use their description,
            // or an empty label.
            myItems.add(Triple(if (it.name == "GarreRo Bucks") {
                getString(R.string.credit)
            } else {
                it.description ?: ""
            }, (it.amount!! * -1).convertToCurrency(), null))
        }

        order.tip?.let {
            // A zero tip is left out.
            if (it > 0) {
                myItems.add(Triple(getString(R.string.tip), it.convertToCurrency(), null))
            }
        }

        priceAdapter.updateList(myItems)

        // The total text is left unchanged when totalDue is null.
        order.totalDue?.let {
            requireView().findViewById<TextView>(R.id.receipt_sv_total_value).text = it.convertToCurrency()
        }
    }

    fun updatePaymentListForCancelledOrders(order: Order) {
        val myItems = mutableListOf<Triple<String, String, String?>>()

        val itemTotalZero = 0.0
        // A canceled order shows one zero subtotal row and a zero total.
        myItems.add(Triple(getString(R.string.subtotal), itemTotalZero.convertToCurrency(), null))
        priceAdapter.updateList(myItems)

        requireView().findViewById<TextView>(R.id.receipt_sv_total_value).text = itemTotalZero.convertToCurrency()
    }


    /**
     * The first error decides the outcome. Codes that are 20000 or more and listed open their
     * dialog and count as errors; unlisted codes of that size return false and let the reorder
     * proceed. Codes below 20000, or unparsable ones (read as -1), count as errors without a
     * dialog here. For example, "33001" offers pickup, and "12" returns true with no dialog.
     */
    private fun validateForErrors(shoppingCart: ShoppingCart): Boolean {
        var errorCaught = false

        shoppingCart.let {
            it.errors?.firstOrNull()?.let { error ->
                errorCaught = true
                if ((error.code?.toIntOrNull() ?: -1) >= 20000) {
                    errorCaught = when (error.code) {
                        "500", "32001" -> {
                            showGenericError()
                            true
                        }
                        "33001" -> {
                            showSwitchToPickup(true)
                            true
                        }
                        "34001", "34002" -> {
                            checkForExpiredItemsOrMenu(shoppingCart)
                            true
                        }
                        else -> false
                    }
                }
            }
        }

        return errorCaught
    }

    private fun checkForExpiredItemsOrMenu(shoppingCart: ShoppingCart) {
        // Remaining items go to the availability dialog; with none left, the generic error runs
        // with menuExpired set.
        if (!shoppingCart.items.isNullOrEmpty()) {
            showAvailableItemsModal(shoppingCart.items!!)
        } else {
            showGenericError(true)
        }
    }

    /**
     * The user's choice returns through updateParentFragmentWithSuccess.
     */
    private fun showAvailableItemsModal(availableList: ArrayList<ShoppingCartItem>) {
        if (availableList.isNotEmpty()) {
            navigate(
                R.id.itemsAvailableDialogFragment,
                ItemsAvailableDialogFragment.getBundle(availableList)
            )
        }
    }

    private fun showGenericError(menuExpired: Boolean = false) {
        val restaurantAvailability = MemoryStorage.selectedRestaurant?.state?.availability

        // The menu-unavailable dialog is shown only when the menu expired and the selected
        // restaurant reports a non-empty availability; otherwise the ordering-unavailable dialog
        // is shown.
        if (menuExpired && restaurantAvailability?.isNotEmpty() == true) {
            showMenuUnavailable()
        } else {
            showOrderingUnavailable()
        }
    }

    private fun showSwitchToPickup(isValidated: Boolean = false) {
        // The offer appears only when the company is not delivery-only. If the confirmation cart
        // or its location is missing, no dialog is shown. The button action
        // ReceiptFragmentShowSwitchToPickupInlinedLetLambda1 receives the restaurant, the cart,
        // this fragment and isValidated.
        if ((MemoryStorage.company != null && !MemoryStorage.company!!.isDeliveryOnly)) {
            orderViewModel.orderConfirmation.value?.orderShoppingCart?.let { receiptCart ->
                MemoryStorage.company?.locations?.firstOrNull { l -> l.id == receiptCart.restaurantId }?.let { restaurant ->
                    ModalUtils.displayInfoModal(
                        requireContext(),
                        title = getString(R.string.delivery_temp_unavailable),
                        message = getString(R.string.reorder_delivery_unavailable_body),
                        logoDrawable = R.drawable.v_clock,
                        button_1_text = getString(R.string.switch_to_pickup),
                        button_1_method = ReceiptFragmentShowSwitchToPickupInlinedLetLambda1(restaurant, receiptCart, this, isValidated)
                    )
                }
            }
        } else {
            showGenericError()
        }
    }

    private fun showMenuUnavailable() {
        // Its button starts over from the home page without smooth scrolling.
        ModalUtils.displayInfoModal(
            requireContext(),
            title = getString(R.string.error_reorder_menu_unavailable_title),
            message = getString(R.string.error_reorder_menu_unavailable_body),
            button_1_text = getString(R.string.start_new_order),
            button_1_method = {
                navigateToMainFragment(PageSwitcher.Page.HOME, false)
            }
        )
    }

    private fun showOrderingUnavailable() {
        // select the restaurant location
        MemoryStorage.company?.locations?.firstOrNull { c -> c.id == currentRestaurantId }?.let {
            MemoryStorage.selectedRestaurant = it
        }

        ModalUtils.displayInfoModal(
            requireContext(),
            title = getString(R.string.error_reorder_unavailable_title),
            message = getString(R.string.error_reorder_unavailable_body),
            button_1_text = getString(R.string.ok)
        )
    }
}
