/*
 * Shows a guest's order confirmation screen: the order number, restaurant details and an order
 * status that moves between submitted, accepted, completed and canceled. The fragment is opened
 * with a bundle from one of the getBundle overloads, which carries either the full Order or only
 * its id. Setup runs 250 ms after view creation behind a loading modal, and then wires the view
 * models, click handlers and restaurant info. Each order that arrives through orderConfirmation
 * goes through updateView, which routes by status to a handler that fills the status views and
 * sets isStatusUpdated to dismiss the modal. Orders are requested by getOrderDetail at setup, on
 * each later resume and on matching order-status push notifications.
 */
package com.garrero.modules.order.confirmation.guest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.modules.mainViewPager.PageSwitcher
import com.garrero.utils.analytics.AmplitudeCallCTASource.Companion.ACS_RESTAURANT_INFO
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.navigation.safeGetBackStackEntry
import com.garrero.utils.pushNotification.PushNotificationCollapseTypes
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.OrderViewModel
import com.garrero.viewModels.PushNotificationViewModel
import com.zalrofen.models.Order
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.extensions.formattedPhoneNumber
import com.zalrofen.services.extensions.getFulfillmentDateWithoutTime
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.utils.ApplicationUtils
import com.zalrofen.services.utils.OrderUtils
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class GuestConfirmationFragment : BaseFragment() {

    companion object {
        const val orderKey = "ORDERKEY"
        const val resKey = "resKey"

        /**
         * Builds arguments for opening with a full Order, stored under resultKey, which is the key
         * retrieveOrder reads. The restaurant and parent name are added only when non-null, so a
         * missing restaurant leaves the restaurant views and the direction and call buttons
         * inactive.
         */
        fun getBundle(order: Order, restaurant: Restaurant? = null, parentName: String? = null): Bundle {
            val bundle = bundleOf(resultKey to order)

            restaurant?.let {
                bundle.putSerializable(resKey, it)
            }

            parentName?.let {
                bundle.putSerializable(parentNameKey, it)
            }
            return bundle
        }

        /**
         * Builds arguments for opening with only an order id, stored under orderKey and read back
         * by retrieveOrderId. No restaurant can be passed this way, so retrieveRestaurant returns
         * null for screens opened through this overload.
         */
        fun getBundle(orderId: String, parentName: String? = null): Bundle {
            val bundle = bundleOf(orderKey to orderId)

            parentName?.let {
                bundle.putString(parentNameKey, it)
            }
            return bundle
        }
    }

    /**
     * Tracks whether any status handler has rendered yet. Only a true assignment has a side
     * effect: it dismisses the loading modal. An order whose status matches none of the branches
     * in updateOrderStatus therefore never dismisses the modal through this path.
     */
    private var isStatusUpdated: Boolean = false
        set(value) {
            field = value
            if (value) {
                ModalUtils.dismissLoadingModal()
            }
        }

    override var statusBarColor: Int? = SC_LIGHT

    override var screenName = "Order Confirmation"
    internal lateinit var orderViewModel: OrderViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * NewInstanceFactory builds the view models with their no-argument constructors. Together with
     * ViewModelProvider(this, ...), this scopes them to this fragment.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private var disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_guest_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order number comes from the passed Order first, then from the passed id, and falls
        // back to an empty argument when neither was supplied.
        requireView().findViewById<TextView>(R.id.guestconfirmation_order_number)
            .text = getString(
                R.string.order_number,
                retrieveOrder()?.id ?: retrieveOrderId() ?: "",
            )
        ModalUtils.showLoadingModal(requireActivity())

        // Everything that needs the view models runs inside this delayed block, so orderViewModel
        // stays uninitialized for the first 250 ms. The lifecycle callbacks below check for that
        // before using it.
        handler.postDelayed({
            setupViewModels()
            setupInteractions()
            updateRestaurantInfo()

            retrieveOrder()?.let {
                updateView(it)
            }
        }, 250)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // On the first resume the delayed setup has not run yet, so this check skips the request
        // and setupViewModels makes it instead. On later resumes it asks for the order again. Here
        // the passed id is preferred over the Order's id, which is the reverse of the order used
        // elsewhere.
        if (::orderViewModel.isInitialized) {
            val orderId = retrieveOrderId() ?: retrieveOrder()?.id
            orderViewModel.getOrderDetail(
                orderId.orEmpty(),
                resources.getInteger(R.integer.orderconfirmation_call_interval)
            )
        }
    }

    override fun onPause() {
        // Resets the view model's subscriptions while the screen is paused. onResume then starts a
        // fresh request.
        if (::orderViewModel.isInitialized) {
            orderViewModel.resetDisposable()
        }
        super.onPause()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun retrieveOrder(): Order? = arguments?.getSerializable(resultKey) as? Order

    private fun retrieveOrderId(): String? = arguments?.getString(orderKey)

    private fun retrieveRestaurant() = arguments?.getSerializable(resKey) as? Restaurant

    override fun onBackPressed() {
        dismiss()
    }

    /**
     * Acts only when mainFragment is on the back stack. In that case it switches the pager to HOME
     * and pops back to mainFragment, keeping mainFragment itself. With no such entry, both the
     * close button and back press do nothing.
     */
    fun dismiss() {
        // Hooking into dismiss action to go to mainFragment.
        // This check to see if there is a active backstack
        navController?.safeGetBackStackEntry(R.id.mainFragment)?.let {
            router?.viewPagerDisplay(PageSwitcher.Page.HOME, true)

            navController?.popBackStack(R.id.mainFragment, false)
        }
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.guestconfirmation_close)?.setOnSafeClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.guestconfirmation_restaurant_getdirection)
            ?.setOnSafeClickListener {
                // Directions need the restaurant passed in the arguments and its coordinates. The
                // name label prefers the passed Order and otherwise uses the latest fetched order,
                // and may be empty.
                retrieveRestaurant()?.address?.latLng?.let {
                    ApplicationUtils.callGoogleMaps(
                        requireContext(),
                        it.latitude,
                        it.longitude,
                        (retrieveOrder() ?: orderViewModel.orderConfirmation.value)?.restaurant?.name.orEmpty(),
                    )
                }
            }

        requireView().findViewById<TextView>(R.id.guestconfirmation_restaurant_phone)
            ?.setOnSafeClickListener {
                // The phone text and the call button share the same behaviour: they log the
                // call-CTA analytics event and then start a call intent, but only when the passed
                // restaurant has a phone.
                retrieveRestaurant()?.phone?.let {
                    Analytics.callCTA(ACS_RESTAURANT_INFO)
                    ApplicationUtils.callIntent(requireContext(), it)
                }
            }

        requireView().findViewById<MaterialButton>(R.id.guestconfirmation_call_restaurant)
            ?.setOnSafeClickListener {
                retrieveRestaurant()?.phone?.let {
                    Analytics.callCTA(ACS_RESTAURANT_INFO)
                    ApplicationUtils.callIntent(requireContext(), it)
                }
            }
    }

    private fun setupViewModels() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        // Both view models come from the same provider, so later lookups inside this fragment
        // return these same instances.
        orderViewModel = viewModelProvider.get(OrderViewModel::class.java)
        val notificationViewModel =
            viewModelProvider.get(PushNotificationViewModel::class.java)

        val orderListener = Observer<Order> {
            updateView(it)
        }

        orderViewModel.orderConfirmation
            .observe(viewLifecycleOwner, orderListener)

        // Server responses are handled by a separate observer built from this fragment and bound
        // to the view lifecycle like the other observers.
        val serverResponseListener: Observer<ServerResponse> = GuestConfirmationFragmentSetupViewModelsClosure3(this)

        orderViewModel.serverResponse.observe(viewLifecycleOwner, serverResponseListener)

        val notificationObserver = Observer<RemoteMessage> {
            // Only order-status pushes are handled. A push missing order_id or user_id is ignored
            // silently. One whose ids differ from the displayed order or the signed-in user is
            // logged. Until the first fetch fills orderConfirmation, its value is null, so even a
            // push for this order is logged as a mismatch rather than refetched.
            when (it.collapseKey) {
                PushNotificationCollapseTypes.OrderStatus -> {
                    val orderId = it.data["order_id"]
                    val userId = it.data["user_id"]

                    if (orderId != null && userId != null) {
                        if (orderId == orderViewModel.orderConfirmation.value?.id && userId == MemoryStorage.user?.id) {
                            // This refetch passes no interval, unlike the setup and resume calls.
                            orderViewModel.getOrderDetail(orderId)
                        } else {
                            Timber.e("Either Order or User is not matching orderId $orderId - UserId $userId")
                        }
                    }
                }
            }
        }
        notificationViewModel.pushNotification
            .observe(viewLifecycleOwner, notificationObserver)

        // Starts push delivery only after the observer above is attached.
        notificationViewModel.initiatePushNotificationObservable()

        // Initial fetch. The resulting order reaches updateView through orderListener.
        orderViewModel.getOrderDetail(
            retrieveOrder()?.id ?: retrieveOrderId().orEmpty(),
            resources.getInteger(R.integer.orderconfirmation_call_interval)
        )
    }

    private fun updateOrderStatus(order: Order) {
        // Any status other than these four renders nothing and leaves the loading modal shown. An
        // Accepted order that is no longer current is shown as completed, for example when it is
        // reopened after fulfilment.
        when (order.status) {
            "Submitted" -> handleSubmittedOrder(order)
            "Accepted" -> {
                if (order.isCurrentOrder) {
                    handleAcceptedOrder(order)
                } else {
                    //Even on order not being current, status is accepted.
                    //So explicitly show the completed order
                    handleCompletedOrder(order)
                }
            }
            "Canceled" -> {
                handleCancelledOrders(order)
            }
            "Completed" -> {
                handleCompletedOrder(order)
            }
        }
    }

    private fun handleSubmittedOrder(order: Order) {
        requireView().findViewById<TextView>(R.id.guestconfirmation_order_status)
            .text = getString(R.string.order_status, "Submitted"
        )

        // When no fulfillment time can be derived, this whole block is skipped, but the time view
        // is still made visible below with whatever text it held.
        OrderUtils.getFulfillmentTime(order)?.also {
            OrderUtils.getFulfilmentTimeText(requireContext(), order)?.let {
                requireView().findViewById<TextView>(R.id.guestconfirmation_time).text = it
            }

            val fulfillmentText = requireView().findViewById<TextView>(R.id.guestconfirmation_pickup_or_delivery_type)

            val scheduledDate = requireView().findViewById<TextView>(R.id.guestconfirmation_scheduled_date)

            // For each known method, order-ahead orders get a "scheduled" label and show the date,
            // while immediate orders get an "estimated" label and hide it. An unknown method
            // clears the label and leaves the date view untouched.
            when (order.fulfillmentMethod) {
                "delivery" -> {
                    if (order.isOrderAhead) {
                        fulfillmentText.text = getString(R.string.fulfillmentOption_scheduled_delivery_time)
                        scheduledDate.visibility = View.VISIBLE
                    } else {
                        fulfillmentText.text = getString(R.string.fulfillmentOption_estimated_delivery_time)
                        scheduledDate.visibility = View.GONE
                    }
                    scheduledDate.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                "curbside" -> {
                    if (order.isOrderAhead) {
                        fulfillmentText.text = getString(R.string.fulfillmentOption_scheduled_curbside_time)
                        scheduledDate.visibility = View.VISIBLE
                    } else {
                        fulfillmentText.text = getString(R.string.fulfillmentOption_estimated_curbside_time)
                        scheduledDate.visibility = View.GONE
                    }
                    scheduledDate.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                "pickup" -> {
                    if (order.isOrderAhead) {
                        fulfillmentText.text = getString(R.string.fulfillmentOption_scheduled_pickup_time)
                        scheduledDate.visibility = View.VISIBLE
                    } else {
                        fulfillmentText.text = getString(R.string.fulfillmentOption_estimated_pickup_time)
                        scheduledDate.visibility = View.GONE
                    }
                    scheduledDate.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                else -> {
                    fulfillmentText.text = ""
                }
            }
        }

        requireView().findViewById<TextView>(R.id.guestconfirmation_time).visibility = View.VISIBLE
        isStatusUpdated = true
    }

    private fun handleAcceptedOrder(order: Order) {
        requireView().findViewById<TextView>(R.id.guestconfirmation_order_status)
            .text = getString(R.string.order_status, "Accepted")

        // Unlike the submitted case, the date text is set once before the method switch, so it is
        // filled even for unknown methods. Visibility changes only in the known branches.
        OrderUtils.getFulfillmentTime(order)?.also {
            OrderUtils.getFulfilmentTimeText(requireContext(), order)?.let {
                requireView().findViewById<TextView>(R.id.guestconfirmation_time).text = it
            }

            val scheduledDate = requireView().findViewById<TextView>(R.id.guestconfirmation_scheduled_date)
            scheduledDate.text =
                it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)

            requireView().findViewById<TextView>(R.id.guestconfirmation_pickup_or_delivery_type).also { txtView ->
                when (order.fulfillmentMethod) {
                    "delivery" -> {
                        if (order.isOrderAhead) {
                            txtView.text = getString(R.string.fulfillmentOption_scheduled_delivery_time)
                            scheduledDate.visibility = View.VISIBLE
                        } else {
                            txtView.text = getString(R.string.fulfillmentOption_estimated_delivery_time)
                            scheduledDate.visibility = View.GONE
                        }
                    }
                    "curbside" -> {
                        if (order.isOrderAhead) {
                            txtView.text = getString(R.string.fulfillmentOption_scheduled_curbside_time)
                            scheduledDate.visibility = View.VISIBLE
                        } else {
                            txtView.text = getString(R.string.fulfillmentOption_estimated_curbside_time)
                            scheduledDate.visibility = View.GONE
                        }
                    }
                    "pickup" -> {
                        if (order.isOrderAhead) {
                            txtView.text = getString(R.string.fulfillmentOption_scheduled_pickup_time)
                            scheduledDate.visibility = View.VISIBLE
                        } else {
                            txtView.text = getString(R.string.fulfillmentOption_estimated_pickup_time)
                            scheduledDate.visibility = View.GONE
                        }
                    }
                    else -> {
                        txtView.text = ""
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.guestconfirmation_time).visibility = View.VISIBLE
        isStatusUpdated = true
    }

    private fun handleCompletedOrder(order: Order) {
        // Completed is a final state: the view model's subscriptions are disposed before the final
        // view is drawn, and the time and date views are hidden.
        orderViewModel.disposable.dispose()
        requireView().findViewById<TextView>(R.id.guestconfirmation_order_status)
            .text = getString(R.string.order_status, "Completed"
        )

        requireView().findViewById<TextView>(R.id.guestconfirmation_scheduled_date).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.guestconfirmation_time).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.guestconfirmation_pickup_or_delivery_type).text =
            when (order.fulfillmentMethod) {
                "curbside" -> {
                    getString(R.string.order_curbside_order)
                }
                "delivery" -> {
                    getString(R.string.order_delivery_order)
                }
                "pickup" -> {
                    getString(R.string.order_pickup_order)
                }
                else -> ""
        }
        isStatusUpdated = true
        // Clear Status when Order Completed
        MemoryStorage.clearRecentOrder(order.id.orEmpty())
    }

    private fun handleCancelledOrders(order: Order) {
        // Canceled is also final. It disposes the subscriptions, swaps in the canceled title and
        // body, hides all fulfillment details and the restaurant group, and colours the status
        // red.
        orderViewModel.disposable.dispose()
        requireView().findViewById<TextView>(R.id.guestconfirmation_title).text =
            getString(R.string.order_guest_title_canceled)
        requireView().findViewById<TextView>(R.id.guestconfirmation_body).text =
            getString(R.string.order_guest_body_canceled)

        requireView().findViewById<TextView>(R.id.guestconfirmation_order_status).text =
            getString(R.string.order_status, "Canceled")
        requireView().findViewById<TextView>(R.id.guestconfirmation_pickup_or_delivery_type)
            .visibility = View.GONE
        requireView().findViewById<TextView>(R.id.guestconfirmation_scheduled_date).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.guestconfirmation_time).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.guestconfirmation_order_status)
            .setTextColor(resources.getColor(R.color.RE1, null))

        requireView().findViewById<Group>(R.id.guestconfirmation_deliveyr_group).visibility =
            View.GONE
        isStatusUpdated = true
        // Clear Status when Order Canceled
        MemoryStorage.clearRecentOrder(order.id.orEmpty())
    }

    private fun updateRestaurantInfo() {
        retrieveRestaurant()?.let { restaurant ->
            requireView().findViewById<TextView>(R.id.guestconfirmation_restaurant_name)
                .text = restaurant.localeName

            requireView().findViewById<TextView>(R.id.guestconfirmation_restaurant_address)
                .text = if (MemoryStorage.company?.isDeliveryOnly == true) {
                restaurant.localeName
            } else {
                restaurant.address?.pickupLine2
            }

            requireView().findViewById<TextView>(R.id.guestconfirmation_restaurant_phone)
                .text = restaurant.phone?.formattedPhoneNumber
        }
    }

    private fun updateView(order: Order) {
        // updateView may later overwrite this body text: handleCancelledOrders replaces it with
        // the canceled message.
        requireView().findViewById<TextView>(R.id.guestconfirmation_body)
            .text = when (order.fulfillmentMethod) {
                "curbside" -> {
                    getString(R.string.order_guest_body_curbside)

                }
                "delivery" -> {
                    getString(R.string.order_guest_body_delivery)
                }
                "pickup" -> {
                    getString(R.string.order_guest_body_pickup)
                }
                else -> ""
            }
        // The group is hidden for delivery orders and shown for every other method, including
        // unknown ones.
        requireView().findViewById<Group>(R.id.guestconfirmation_deliveyr_group).visibility =
            if (order.fulfillmentMethod == "delivery") {
                View.GONE
            } else {
                View.VISIBLE
            }

        // Status rendering runs after the layout choice above, so a canceled order can hide the
        // group again regardless of its method.
        updateOrderStatus(order)

        val scrollView = requireView().findViewById<NestedScrollView>(R.id.guestconfirmation_nestedScrollView)

        // The first rendered order reveals the scroll view. Later updates leave it visible.
        if (scrollView.visibility != View.VISIBLE) {
            scrollView.visibility = View.VISIBLE
        }
    }
}
