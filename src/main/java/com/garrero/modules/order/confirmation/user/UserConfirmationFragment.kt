/*
 * Shows the confirmation screen for one placed order and keeps it current while the screen is
 * open. The order, an order id, an optional restaurant and a parent name arrive as fragment
 * arguments built by the companion's getBundle overloads. After a 400 ms delay the fragment wires
 * its lists, view models and click handlers, then renders the order. OrderViewModel fetches the
 * order detail at an interval taken from resources and emits results through orderConfirmation;
 * its observer builds the whole view on the first emission and only refreshes the status section
 * after that, using isViewSetup to tell the two apart. A push-notification observer triggers an
 * extra fetch for a matching order-status message, and the embedded MapView receives the
 * fragment's lifecycle calls once isMapViewReady is set.
 */
package com.garrero.modules.order.confirmation.user

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrero.R
import com.garrero.modules.checkout.price.CheckoutPriceCellViewHolder
import com.garrero.modules.mainViewPager.PageSwitcher
import com.garrero.modules.navBarMenu.orderHistory.OrderHistoryFragment
import com.garrero.modules.order.orderSummary.ConfirmationOrderViewHolder
import com.garrero.utils.analytics.AmplitudeCallCTASource.Companion.ACS_CURBSIDE_BANNER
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
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.extensions.formattedPhoneNumber
import com.zalrofen.services.extensions.getFulfillmentDateWithoutTime
import com.zalrofen.services.extensions.getLastFourFromCardNumber
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemDecorations.VerticalDividerItemDecoration
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.utils.ApplicationUtils
import com.zalrofen.services.utils.MapMarkerFactory
import com.zalrofen.services.utils.OrderUtils
import com.zalrofen.services.utils.PaymentUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko.doAsync

import timber.log.Timber

/**
 * Implements OnMapReadyCallback so the getMapAsync call in the delayed setup can hand the
 * GoogleMap back to onMapReady.
 */
class UserConfirmationFragment : BaseFragment(), OnMapReadyCallback {
    //ViewModels
    internal lateinit var orderViewModel: OrderViewModel
    /**
     * Created in setupViewModels with this fragment as the owner, so both view models are scoped
     * to the fragment.
     */
    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * NewInstanceFactory creates each view model through its no-argument constructor.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    //Variables
    override var statusBarColor: Int? = SC_LIGHT
    override var screenName = "Order Confirmation"

    //Google Map
    internal val markerFactory = MapMarkerFactory()
    /**
     * Stays null until onMapReady receives a non-null GoogleMap; it is cleared in onDestroy.
     */
    internal var map: GoogleMap? = null
    /**
     * Set once the delayed setup has called MapView.onCreate. The lifecycle overrides check it so
     * they forward calls only to a MapView that has been created, and onDestroyView resets it.
     */
    internal var isMapViewReady = false
    /**
     * Guards updateMap so the map is filled at most once per fragment. The order can come from
     * arguments in onMapReady or from the first orderConfirmation emission, whichever happens
     * first.
     */
    internal var isMapUpdated = false

    //Adapters
    private lateinit var orderSummaryAdapter: NonPaginatedAdapterRecylerview<ShoppingCartItem>
    /**
     * Each Triple holds a row title, a formatted amount and optional info text. Only promo rows
     * carry info, and the click listener in setupPaymentList reads it to show a modal.
     */
    internal lateinit var priceAdapter: NonPaginatedAdapterRecylerview<Triple<String, String, String?>>

    // Flags
    internal var isViewSetup = false
    /**
     * The setter dismisses the loading modal from onViewCreated when it is assigned true. The
     * modal therefore stays up until a status handler finishes, and assigning false does nothing
     * extra.
     */
    private var isStatusUpdated = false
        set(value) {
            field = value
            if (field) {
                ModalUtils.dismissLoadingModal()
            }
        }

    //RX
    private var disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order number uses the serialized order's id first, then the plain id argument, and
        // an empty string if neither was passed.
        view.findViewById<TextView>(R.id.userconfirmation_order_number).text =
            getString(R.string.order_number, retrieveOrder()?.id ?: retrieveOrderId() ?: "")

        // The modal is shown before the delayed setup and is dismissed through the isStatusUpdated
        // setter once a status handler has run.
        ModalUtils.showLoadingModal(requireActivity())

        // The rest of the setup runs 400 ms later on the handler inherited from BaseFragment.
        handler.postDelayed({
            // The max is set before any status handler animates the bar, because
            // handleCompletedOrder animates up to this max.
            view.findViewById<ProgressBar>(R.id.userconfirmation_progressbar).max = OrderUtils.getProgressbarMax()

            // The adapters are created before setupViewModels, because updateView and the
            // observers feed them. setupViewModels also registers the observers and starts the
            // first fetch.
            setupOrderDetails()
            setupPaymentList()
            setupViewModels()

            setupInteractions()

            // Renders the order passed in the arguments right away. updateView builds the full
            // screen unless an orderConfirmation emission has already done so, in which case only
            // the status is refreshed.
            retrieveOrder()?.let {
                if (isViewSetup) {
                    updateOrderStatus(it)
                } else {
                    updateView(it)
                }
            }

            // getMapAsync is requested here and the map arrives later in onMapReady. onCreate
            // restores the nested bundle written in onSaveInstanceState.
            view.findViewById<MapView>(R.id.userconfirmation_mapview)?.getMapAsync(this)
            view.findViewById<MapView>(R.id.userconfirmation_mapview)?.onCreate(savedInstanceState?.getBundle("mapViewSaveState"))
            // The flag is set before the manual onStart/onResume calls so that later lifecycle
            // overrides also forward to the MapView.
            isMapViewReady = true
            // The fragment is already started and resumed by this point, so the MapView is brought
            // up to the same state by hand.
            view.findViewById<MapView>(R.id.userconfirmation_mapview)?.onStart()
            view.findViewById<MapView>(R.id.userconfirmation_mapview)?.onResume()
        }, 400)
    }

    override fun onStart() {
        super.onStart()
        // Forwards onStart to the MapView only after the delayed setup has created it.
        if (isMapViewReady) {
            view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onStart()
        }
    }

    override fun onStop() {
        if (isMapViewReady) {
            view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onStop()
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (isMapViewReady) {
            view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onResume()
        }
        // On a resume after a pause, fetching restarts using the id argument first and then the
        // order's id. On the first resume isViewSetup is still false, and setupViewModels starts
        // the first fetch itself.
        if (isViewSetup) {
            orderViewModel.getOrderDetail(retrieveOrderId() ?: retrieveOrder()?.id ?: "", resources.getInteger(R.integer.orderconfirmation_call_interval))
        }
    }

    override fun onPause() {
        if (isMapViewReady) {
            view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onPause()
        }
        // Stops the view model's fetching while paused. The isViewSetup check means
        // orderViewModel, a lateinit, has already been assigned by setupViewModels.
        if (isViewSetup) {
            orderViewModel.resetDisposable()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        // The MapView writes into its own bundle, seeded with a copy of the fragment's state. That
        // bundle is stored under mapViewSaveState and read back in onViewCreated.
        var mapViewSaveState = Bundle(savedInstanceState)

        view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onSaveInstanceState(mapViewSaveState)
        savedInstanceState.putBundle("mapViewSaveState", mapViewSaveState)
    }

    override fun onLowMemory() {
        if (isMapViewReady) {
            view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onLowMemory()
        }
        super.onLowMemory()
    }

    override fun onDestroyView() {
        if (isMapViewReady) {
            // The flag is cleared before destroying, so later lifecycle calls skip the MapView of
            // a view that is going away.
            isMapViewReady = false
            view?.findViewById<MapView>(R.id.userconfirmation_mapview)?.onDestroy()
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // map may still be null if onMapReady never ran. The marker factory and the fragment's own
        // CompositeDisposable are released here, not in onDestroyView.
        map?.clear()
        markerFactory.recycle()
        disposable.clear()
        super.onDestroy()
    }

    private fun retrieveOrder(): Order? {
        // The safe cast returns null for a missing or differently typed resultKey entry instead of
        // throwing.
        return arguments?.getSerializable(resultKey) as? Order
    }

    private fun retrieveOrderId(): String? {
        return arguments?.getString(orderKey)
    }

    private fun retrieveRestaurant(): Restaurant? {
        // Returns null unless the caller passed a Restaurant through getBundle.
        return arguments?.getSerializable(resKey) as? Restaurant
    }

    /**
     * Prefers the restaurant argument. It falls back to the latest orderConfirmation value only
     * once orderViewModel exists, because reading the lateinit before setupViewModels would throw.
     */
    private fun getRestaurant(): Restaurant? {
        return retrieveRestaurant()
            ?: if (::orderViewModel.isInitialized) {
                orderViewModel.orderConfirmation.value?.restaurant
            } else null
    }

    override fun onBackPressed() {
        dismiss()
    }

    /**
     * When the screen was opened from order history, this pops back to orderHistoryFragment.
     * Otherwise, if mainFragment is on the back stack, the view pager switches to HOME and the
     * stack is popped to mainFragment. If neither applies, nothing happens.
     */
    internal fun dismiss() {
        if (parentName == OrderHistoryFragment::class.java.simpleName) {
            navController?.popBackStack(R.id.orderHistoryFragment, false)
        } else {
            navController?.safeGetBackStackEntry(R.id.mainFragment)?.run {
                router?.viewPagerDisplay(PageSwitcher.Page.HOME, true)
                navController?.popBackStack(R.id.mainFragment, false)
            }
        }
    }

    /**
     * The GoogleMap parameter is nullable; a null map leaves map unset, and nothing else in this
     * method runs.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap != null) {
            map = googleMap
            map?.uiSettings?.isMapToolbarEnabled = false

            // The custom info window, which shows only the marker title, is installed unless the
            // company is flagged delivery-only. A null company counts as not delivery-only.
            if (MemoryStorage.company?.isDeliveryOnly != true) {
                map?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                    override fun getInfoContents(marker: Marker?): View? {
                        return null
                    }

                    override fun getInfoWindow(marker: Marker?): View {
                        // Inflated with a null parent because the map takes the returned view as
                        // the whole window.
                        val infoWindow = layoutInflater.inflate(R.layout.item_map_marker_infowindow, null)
                        infoWindow.findViewById<TextView>(R.id.immiw_text).text = marker?.title ?: ""
                        return infoWindow
                    }
                })
            }

            // Fills the map only if no orderConfirmation emission has already done so. With no
            // order in the arguments it reads orderViewModel, which setupViewModels creates before
            // getMapAsync is called in the same delayed block.
            if (!isMapUpdated) {
                (retrieveOrder() ?: orderViewModel.orderConfirmation.value)?.let {
                    updateMap(it)
                }
            }
        }
    }

    private fun updateMap(order: Order) {
        // The map work runs in UserConfirmationFragmentUpdateMapClosure through Anko's doAsync,
        // off the main thread. isMapUpdated is set at once, not when that task finishes.
        doAsync(task = UserConfirmationFragmentUpdateMapClosure(this, order))
        isMapUpdated = true
    }

    private fun setupInteractions() {
        view?.findViewById<ImageView>(R.id.userconfirmation_close)?.setOnSafeClickListener {
            dismiss()
        }

        // Directions open only when the order's restaurant has address coordinates. The label
        // passed along is the restaurant name, or an empty string if there is none.
        view?.findViewById<TextView>(R.id.userconfirmation_get_direction)?.setOnSafeClickListener {
            (retrieveOrder() ?: orderViewModel.orderConfirmation.value)?.let {
                it.restaurant?.address?.latLng?.let { latLng ->
                    ApplicationUtils.callGoogleMaps(requireContext(), latLng.latitude, latLng.longitude, (retrieveOrder() ?: orderViewModel.orderConfirmation.value)?.restaurant?.name ?: "")
                }
            }
        }

        // Calls the restaurant only when an order, its restaurant and a phone number are all
        // present.
        view?.findViewById<TextView>(R.id.userconfirmation_phone)?.setOnSafeClickListener {
            (retrieveOrder() ?: orderViewModel.orderConfirmation.value)?.let { order ->
                order.restaurant?.let { res ->
                    res.phone?.let { phone ->
                        Analytics.callCTA(ACS_RESTAURANT_INFO)
                        // The analytics event is logged just before the call intent starts.
                        ApplicationUtils.callIntent(requireContext(), phone)
                    }
                }
            }
        }
    }

    private fun setupViewModels() {
        // Both view models come from this fragment-scoped provider, not from the activity.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)

        //OrderViewModel
        orderViewModel = viewModelProvider.get(OrderViewModel::class.java)

        //PushNotificationViewModel
        val pushViewModel: PushNotificationViewModel = viewModelProvider.get(PushNotificationViewModel::class.java)

        //Observer
        orderViewModel.orderConfirmation.observe(viewLifecycleOwner, object : Observer<Order> {
            // The first emission builds the whole view through updateView, which sets isViewSetup;
            // later emissions only refresh the status area. The map is filled from the first order
            // that arrives if onMapReady has not already done it.
            override fun onChanged(order: Order) {
                if (!isMapUpdated) {
                    updateMap(order)
                }

                if (isViewSetup) {
                    updateOrderStatus(order)
                } else {
                    updateView(order)
                }
            }
        })

        // Server responses are handled by UserConfirmationFragmentSetupViewModelsClosure3, which
        // is bound to this fragment.
        orderViewModel.serverResponse.observe(viewLifecycleOwner, UserConfirmationFragmentSetupViewModelsClosure3(this))

        //PushNotificationViewModel observer
        pushViewModel.pushNotification.observe(viewLifecycleOwner, object : Observer<RemoteMessage> {
            override fun onChanged(pushRemoteMessage: RemoteMessage) {
                // Only messages whose collapse key is the order-status type are acted on; all
                // others return at once.
                when (pushRemoteMessage.collapseKey) {
                    PushNotificationCollapseTypes.OrderStatus -> {
                        val orderId = pushRemoteMessage.data?.get("order_id")
                        val userId = pushRemoteMessage.data?.get("user_id")

                        if (orderId != null && userId != null) {
                            // An extra fetch runs only when both ids match the order on screen and
                            // the signed-in user. For example, order_id A1 with A1 on screen and
                            // the same user id triggers a refetch, while any mismatch only logs.
                            // Messages missing either id are ignored without a log.
                            if (orderId == orderViewModel.orderConfirmation.value?.id && userId == MemoryStorage.user?.id) {
                                orderViewModel.getOrderDetail(orderId)
                            } else {
                                Timber.e("Either Order or User is not matching orderId $orderId - UserId $userId")
                            }
                        }
                    }
                    else -> return
                }
            }

        })
        // The push stream is started only after its observer is attached.
        pushViewModel.initiatePushNotificationObservable()

        //Network request
        orderViewModel.getOrderDetail(retrieveOrder()?.id ?: retrieveOrderId() ?: "", resources.getInteger(R.integer.orderconfirmation_call_interval))
    }

    private fun setupOrderDetails() {
        val context: Context = requireContext()

        // Summary rows are drawn by ConfirmationOrderViewHolder and take no click listener.
        orderSummaryAdapter = NonPaginatedAdapterRecylerview(context, null, ConfirmationOrderViewHolder::class)

        view?.findViewById<RecyclerView>(R.id.userconfirmation_sv_ordersummary_list)?.layoutManager = LinearLayoutManager(context)
        // Adds a divider drawable between the summary rows.
        view?.findViewById<RecyclerView>(R.id.userconfirmation_sv_ordersummary_list)?.addItemDecoration(
            VerticalDividerItemDecoration(drawable = resources.getDrawable(R.drawable.s_divider_rectangle, null))
        )
        view?.findViewById<RecyclerView>(R.id.userconfirmation_sv_ordersummary_list)?.adapter = orderSummaryAdapter
    }

    /**
     * Builds the price list. A click on a row whose title equals the promo string opens a modal
     * with that row's info text; rows without info, or with other titles, do nothing.
     */
    private fun setupPaymentList() {
        val listener = object : AdapterClickListener {
            override fun onClick(view: View, position: Int) {
                // getItem can yield null for the position. The match is made on the localized
                // title, so it depends on updatePaymentList using the same R.string.promo text for
                // promo rows.
                priceAdapter.getItem(position)?.let {
                    if (it.first == getString(R.string.promo)) {
                        it.third?.let {info ->
                            ModalUtils.displayInfoModal(
                                context = requireContext(),
                                message = getString(R.string.promo_added),
                                subTitle = info,
                                button_1_text = getString(R.string.ok)
                            )
                        }
                    }
                }
            }
        }
        val context: Context = requireContext()

        // Uses CheckoutPriceCellViewHolder for the rows and wires in the click listener above.
        priceAdapter = NonPaginatedAdapterRecylerview(context, listener, CheckoutPriceCellViewHolder::class)

        view?.findViewById<RecyclerView>(R.id.userconfirmation_sv_subprice_list)?.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.userconfirmation_sv_subprice_list)?.adapter = priceAdapter
    }

    /**
     * Maps the server status string to a handler. An 'Accepted' order that is no longer current is
     * shown as completed. Any other status leaves the screen as it was and does not set
     * isStatusUpdated.
     */
    private fun updateOrderStatus(order: Order) {
        when (order.status) {
            "Completed" -> {
                handleCompletedOrder(order)
            }
            "Submitted" -> {
                handleSubmittedOrder(order)
            }
            "Accepted" -> {
                if (order.isCurrentOrder) {
                    handleAcceptedOrder(order)
                } else {
                    handleCompletedOrder(order)
                }
            }
            "Canceled" -> {
                handleCancelledOrders(order)
            }
            else -> Unit
        }
    }

    /**
     * Returns at once if the tooltip is already visible, so the slide-in is not replayed on every
     * refresh. The button calls the restaurant when a phone number is known.
     */
    private fun showCurbsideTooltip() {
        if (view?.findViewById<ConstraintLayout>(R.id.userconfirmation_curbside_tooltip_frame)?.visibility == View.VISIBLE) return

        view?.findViewById<Button>(R.id.userconfirmation_curbside_tooltip_button)?.setOnSafeClickListener {
            getRestaurant()?.phone?.let {
                Analytics.callCTA(ACS_CURBSIDE_BANNER)
                ApplicationUtils.callIntent(requireContext(), it)
            }
        }

        view?.findViewById<ConstraintLayout>(R.id.userconfirmation_curbside_tooltip_frame)?.let {
            it.visibility = View.VISIBLE
            // startY is the laid-out position. hiddenY adds the frame's bottom margin, its height
            // and 10 px to its bottom edge; for example, bottom 800, margin 16 and height 120 give
            // 946.
            val startY = it.y
            val hiddenY = it.bottom + ((it.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) + it.height + 10f
            it.y = hiddenY
            // Animates the y property from hiddenY back to startY over 500 ms with ease-in-out.
            ObjectAnimator.ofFloat(it, "y", startY).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 500
                start()
            }
        }
    }

    private fun hideCurbsideTooltip() {
        // Does nothing unless the tooltip is showing, and removes the button's click listener
        // before sliding out.
        if (view?.findViewById<ConstraintLayout>(R.id.userconfirmation_curbside_tooltip_frame)?.visibility != View.VISIBLE) return

        view?.findViewById<Button>(R.id.userconfirmation_curbside_tooltip_button)?.setOnSafeClickListener(null)

        view?.findViewById<ConstraintLayout>(R.id.userconfirmation_curbside_tooltip_frame)?.let {
            // Uses the same off-screen y formula as showCurbsideTooltip, so the frame slides out
            // to where it started when it slid in.
            val bottom = it.bottom +
                ((it.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                it.height +
                10f

            ObjectAnimator.ofFloat(it, "y", bottom).apply {
                interpolator = LinearInterpolator()
                duration = 500
                start()
            }
        }
    }

    /**
     * Renders a submitted order. It hides the curbside tooltip, animates the progress bar toward
     * OrderUtils.getProgress, and fills in the time, the fulfilment label and the scheduled date.
     */
    private fun handleSubmittedOrder(order: Order) {
        if (order.fulfillmentMethod == "curbside") {
            hideCurbsideTooltip()
        }
        view?.findViewById<TextView>(R.id.userconfirmation_order_status)?.text = getString(R.string.order_status, "Submitted")

        val progressBar = view?.findViewById<ProgressBar>(R.id.userconfirmation_progressbar)
        // Animating from the current progress lets repeated refreshes continue from where the bar
        // is rather than from zero.
        val animator = ObjectAnimator.ofInt(progressBar,
            "progress",
            progressBar?.progress ?: 0,
            OrderUtils.getProgress(order))
        animator.interpolator = LinearInterpolator()
        animator.start()

        // The labels are set only when OrderUtils.getFulfillmentTime returns a time, and that time
        // is also formatted into the scheduled date below.
        OrderUtils.getFulfillmentTime(order)?.let {
            OrderUtils.getFulfilmentTimeText(requireContext(), order)?.let {
                view?.findViewById<TextView>(R.id.userconfirmation_time)?.text = it
            }

            // Each known fulfilment method picks a scheduled label and shows the date for orders
            // placed ahead. Otherwise it picks an estimated label and hides the date. An unknown
            // method clears the label and leaves the date's visibility as it was.
            when (order.fulfillmentMethod) {
                "pickup" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_pickup_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_pickup_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                    view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                "curbside" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_curbside_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_curbside_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                    view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                "delivery" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_delivery_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_delivery_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                    view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                "dine_in" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_dinein_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_dinein_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                    view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)
                }
                else -> {
                    view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = ""
                }
            }
        }

        // The time row is shown even when no fulfilment time was found, keeping whatever text it
        // already had.
        view?.findViewById<TextView>(R.id.userconfirmation_time)?.visibility = View.VISIBLE

        updatePaymentList(order)

        // Assigning true here dismisses the loading modal.
        isStatusUpdated = true
    }

    /**
     * Renders an accepted order the same way as handleSubmittedOrder, except that it shows the
     * curbside tooltip. The scheduled date text is set once, before the label is chosen.
     */
    private fun handleAcceptedOrder(order: Order) {
        if (order.fulfillmentMethod == "curbside") {
            showCurbsideTooltip()
        }
        view?.findViewById<TextView>(R.id.userconfirmation_order_status)?.text = getString(R.string.order_status, "Accepted")

        val progressBar = view?.findViewById<ProgressBar>(R.id.userconfirmation_progressbar)
        val animator = ObjectAnimator.ofInt(progressBar,
            "progress",
            progressBar?.progress ?: 0,
            OrderUtils.getProgress(order))
        animator.interpolator = LinearInterpolator()
        animator.start()

        OrderUtils.getFulfillmentTime(order)?.let {
            OrderUtils.getFulfilmentTimeText(requireContext(), order)?.let {
                view?.findViewById<TextView>(R.id.userconfirmation_time)?.text = it
            }

            view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.text = it.getFulfillmentDateWithoutTime(includeHoursMinuteSeparately = true)

            when (order.fulfillmentMethod) {
                "pickup" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_pickup_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_pickup_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                }
                "curbside" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_curbside_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_curbside_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                }
                "delivery" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_delivery_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_delivery_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                }
                "dine_in" -> {
                    if (order.isOrderAhead) {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_scheduled_dinein_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = getString(R.string.fulfillmentOption_estimated_dinein_time)
                        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
                    }
                }
                else -> {
                    view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = ""
                }
            }
        }

        view?.findViewById<TextView>(R.id.userconfirmation_time)?.visibility = View.VISIBLE

        updatePaymentList(order)

        isStatusUpdated = true
    }

    /**
     * Renders the final completed state. It ends the view model's subscriptions, fills the
     * progress bar to its max, hides the time and the date, and removes the order from
     * MemoryStorage's recent orders.
     */
    private fun handleCompletedOrder(order: Order) {
        if (order.fulfillmentMethod == "curbside") {
            showCurbsideTooltip()
        }
        // Disposes orderViewModel.disposable so the subscriptions it holds end once the order is
        // final.
        orderViewModel.disposable.dispose()

        view?.findViewById<TextView>(R.id.userconfirmation_order_status)?.text = getString(R.string.order_status, "Completed")
        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.userconfirmation_time)?.visibility = View.GONE
        val progressBar = view?.findViewById<ProgressBar>(R.id.userconfirmation_progressbar)
        val animator = ObjectAnimator.ofInt(progressBar,
            "progress",
            progressBar?.progress ?: 0,
            progressBar?.max ?: 0)
        animator.interpolator = LinearInterpolator()
        animator.start()

        // A completed order gets a per-method order label instead of a time label; an unknown
        // method shows an empty string.
        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = when (order.fulfillmentMethod) {
            "pickup" -> {
                getString(R.string.order_pickup_order)
            }
            "curbside" -> {
                getString(R.string.order_curbside_order)
            }
            "delivery" -> {
                getString(R.string.order_delivery_order)
            }
            "dine_in" -> {
                getString(R.string.order_dinein_order)
            }
            else -> {
                ""
            }
        }

        updatePaymentList(order)

        isStatusUpdated = true

        // A null order id is passed on as an empty string.
        MemoryStorage.clearRecentOrder(order.id ?: "")
    }

    /**
     * Follows the completed path, except that the status text takes the RE1 colour, the progress
     * resets to 0 without animation, and the price list collapses to a single zero subtotal.
     */
    private fun handleCancelledOrders(order: Order) {
        if (order.fulfillmentMethod == "curbside") {
            hideCurbsideTooltip()
        }
        orderViewModel.disposable.dispose()

        view?.findViewById<TextView>(R.id.userconfirmation_order_status)?.text = getString(R.string.order_status, "Canceled")
        view?.findViewById<TextView>(R.id.userconfirmation_scheduled_date)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.userconfirmation_time)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.userconfirmation_order_status)?.setTextColor(resources.getColor(R.color.RE1, null))
        view?.findViewById<ProgressBar>(R.id.userconfirmation_progressbar)?.progress = 0

        view?.findViewById<TextView>(R.id.userconfirmation_pickup_or_delivery_type)?.text = when (order.fulfillmentMethod) {
            "pickup" -> getString(R.string.order_pickup_order)
            "curbside" -> getString(R.string.order_curbside_order)
            "delivery" -> getString(R.string.order_delivery_order)
            "dine_in" -> getString(R.string.order_dinein_order)
            else -> ""
        }

        updatePaymentListForCancelledOrders(order)

        isStatusUpdated = true

        MemoryStorage.clearRecentOrder(order.id ?: "")
    }

    /**
     * A delivery order shows the customer's address lines and delivery instructions; any other
     * method hides the whole address group.
     */
    private fun updateDeliveryAddressInfo(order: Order) {
        if (order.fulfillmentMethod != "delivery") {
            view?.findViewById<ConstraintLayout>(R.id.userconfirmation_delivery_address_group)?.visibility = View.GONE
        } else {
            order.customer?.delivery?.address?.let { address ->
                view?.findViewById<TextView>(R.id.userconfirmation_delivery_address_line1)?.text = address.deliveryLine1
                view?.findViewById<TextView>(R.id.userconfirmation_delivery_address_line2)?.text = address.deliveryLine2
            }

            (order.deliveryInstructions ?: "").let {
                // Null instructions count as empty and hide the instruction row.
                val isEmptyInstruction = it.isEmpty()
                view?.findViewById<TextView>(R.id.userconfirmation_delivery_instruction)?.let { view ->
                    view.text = it
                    view.visibility = if (isEmptyInstruction) View.GONE else View.VISIBLE
                }
            }

            view?.findViewById<ConstraintLayout>(R.id.userconfirmation_delivery_address_group)?.visibility = View.VISIBLE
        }
    }

    /**
     * For delivery-only companies the address row shows the restaurant's locale name instead of
     * the pickup address line. The directions link is hidden for delivery orders.
     */
    private fun updateRestaurantInfo(order: Order) {
        view?.findViewById<TextView>(R.id.userconfirmation_restaurant_name)?.text = order.restaurant?.localeName
        view?.findViewById<TextView>(R.id.userconfirmation_address)?.text = if (MemoryStorage.company?.isDeliveryOnly != true) {
            order.restaurant?.address?.pickupLine2
        } else {
            order.restaurant?.localeName
        }
        view?.findViewById<TextView>(R.id.userconfirmation_phone)?.text = order.restaurant?.phone?.formattedPhoneNumber
        view?.findViewById<TextView>(R.id.userconfirmation_get_direction)?.visibility = if (order.fulfillmentMethod == "delivery") View.GONE else View.VISIBLE
    }

    private fun updatePaymentMethod(order: Order) {
        // Cleared first so that repeated calls do not stack payment rows in the frame.
        view?.findViewById<FrameLayout>(R.id.userconfirmation_payment_frame)?.removeAllViews()

        // Inflated against the frame for layout params only, with attach set to false, and added
        // explicitly at the end.
        val paymentMethod = layoutInflater.inflate(R.layout.view_validatefragment_selectedpayment, view?.findViewById<FrameLayout>(R.id.userconfirmation_payment_frame), false).apply {
            findViewById<TextView>(R.id.vfsp_info).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            findViewById<TextView>(R.id.vfsp_info).textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            order.customer?.billing?.let {
                // The card icon comes from PaymentUtils by card type, with an empty string when
                // the type is null. The two wallet types get their own text, and any other card
                // shows card_ending_in with getLastFourFromCardNumber applied to cardNumberEnding.
                findViewById<ImageView>(R.id.vfsp_image).setImageResource(PaymentUtils.getCardIcon(it.cardType ?: ""))
                findViewById<TextView>(R.id.vfsp_info).text =
                    when (it.cardType) {
                        "ApplePay" -> getString(R.string.paymentMethod_applepay)
                        "GooglePay" -> getString(R.string.paymentMethod_googlepay)
                        else -> {
                            getString(R.string.card_ending_in, it.cardNumberEnding?.getLastFourFromCardNumber())
                        }
                    }
            }
        }

        view?.findViewById<FrameLayout>(R.id.userconfirmation_payment_frame)?.addView(paymentMethod)
    }

    /**
     * Builds the rows in a fixed order: subtotal, taxes, delivery fee (delivery orders only), misc
     * fee, discounts, credits, then tip. Null values are skipped, then the adapter's list is
     * replaced and the total is set.
     */
    private fun updatePaymentList(order: Order) {
        val priceList: ArrayList<Triple<String, String, String?>> = ArrayList()

        order.itemTotal?.let {
            val title = getString(R.string.subtotal)
            val price = it.convertToCurrency()

            priceList.add(Triple<String, String, String?>(title, price, null))
        }

        order.salesTax?.let {
            val title = getString(R.string.taxes)
            val price = it.convertToCurrency()

            priceList.add(Triple<String, String, String?>(title, price, null))
        }

        if (order.fulfillmentMethod == "delivery") {
            order.deliveryFee?.let {
                val title = getString(R.string.delivery_fee)
                val price = it.convertToCurrency()

                priceList.add(Triple<String, String, String?>(title, price, null))
            }
        }

        // The misc fee needs both a positive amount and a label. For example, an amount of 0 or a
        // missing label adds no row.
        order.miscFee?.let {
            it.amount?.takeIf {
                it > 0
            }?.let { amount ->
                it.label?.let { label ->
                    val price = amount.convertToCurrency()

                    priceList.add(Triple<String, String, String?>(label, price, null))
                }
            }
        }

        // Membership discounts use their name, then description, then promo code as the title.
        // Other discounts share the promo title and carry their description or name as info for
        // the click modal. Amounts are negated to show as deductions, so 2.5 becomes -2.5 before
        // formatting.
        order.discounts?.let {
            var title: String
            var price: String
            for (promo in it) {
                if (promo.isMembership()) {
                    title = promo.name ?: promo.description ?: promo.promoCode ?: ""
                    price = (promo.amount!! * -1).convertToCurrency()
                    priceList.add(Triple<String, String, String?>(title, price, null))
                } else {
                    val title = getString(R.string.promo)
                    val price = (promo.amount!! * -1).convertToCurrency()
                    val info = promo.description ?: promo.name
                    priceList.add(Triple<String, String, String?>(title, price, info))
                }
            }
        }

        order.credits?.let {
            var title: String
            var price: String
            for (credit in it) {
                // A credit whose name matches the fixed literal gets the localized credit title;
                // any other credit uses its description or an empty string. Its amount is negated
                // like a discount.
                title = if (credit.name == "GarreRo Bucks") getString(R.string.credit) else (credit.description ?: "")
                price = (credit.amount!! * -1).convertToCurrency()
                priceList.add(Triple<String, String, String?>(title, price, null))
            }
        }

        // A tip of zero or less adds no row.
        order.tip?.takeIf {
            it > 0
        }?.let {
            val title = getString(R.string.tip)
            val price = it.convertToCurrency()

            priceList.add(Triple<String, String, String?>(title, price, null))
        }

        priceAdapter.updateList(priceList)

        // The total is updated only when totalDue is present; otherwise the previous text stays.
        order.totalDue?.let { view?.findViewById<TextView>(R.id.userconfirmation_sv_total_value)?.text = it.convertToCurrency() }
    }

    /**
     * A cancelled order shows a single zero subtotal and a zero total, whatever amounts the order
     * carries.
     */
    fun updatePaymentListForCancelledOrders(order: Order) {
        val priceList: ArrayList<Triple<String, String, String?>> = ArrayList()

        val title = getString(R.string.subtotal)
        val price = 0.0.convertToCurrency()

        priceList.add(Triple<String, String, String?>(title, price, null))

        priceAdapter.updateList(priceList)

        view?.findViewById<TextView>(R.id.userconfirmation_sv_total_value)?.text = 0.0.convertToCurrency()
    }

    /**
     * Performs the full render: restaurant, status, delivery address, item list and payment
     * method. It then reveals the scroll view and sets isViewSetup, so later emissions only
     * refresh the status.
     */
    private fun updateView(order: Order) {
        updateRestaurantInfo(order)
        updateOrderStatus(order)
        updateDeliveryAddressInfo(order)

        // Replaces the summary list with the order's items.
        orderSummaryAdapter.updateList(order.items)

        updatePaymentMethod(order)

        // The scroll view becomes visible only after the first full render.
        view?.findViewById<NestedScrollView>(R.id.userconfirmation_nestedScrollView)?.let {
            if (it.visibility != View.VISIBLE) {
                it.visibility = View.VISIBLE
            }
        }

        isViewSetup = true
    }

    companion object {
        /**
         * Argument key for an order id, used when no Order object is passed.
         */
        const val orderKey = "ORDERKEY"
        /**
         * Argument key for the optional Restaurant read by retrieveRestaurant.
         */
        const val resKey = "resKey"

        /**
         * Builds the arguments around a full Order under the resultKey inherited from
         * BaseFragment. The restaurant and parentName are added only when they are non-null.
         */
        fun getBundle(order: Order, restaurant: Restaurant? = null, parentName: String? = null) = bundleOf(resultKey to order).apply {
            restaurant?.let { putSerializable(resKey, it) }
            parentName?.let { putString(parentNameKey, it) }
        }

        /**
         * Id-only variant: the screen shows the id, and the order itself arrives later from
         * getOrderDetail through orderConfirmation.
         */
        fun getBundle(orderId: String, parentName: String? = null) = bundleOf(orderKey to orderId).apply {
            parentName?.let { putString(parentNameKey, it) }
        }
    }
}
