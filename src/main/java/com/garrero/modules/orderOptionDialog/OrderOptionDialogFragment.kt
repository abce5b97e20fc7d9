/*
 * Drives a full-screen bottom dialog where the user picks a fulfillment type (pickup, curbside or
 * delivery), an address or vehicle, and a time, then hands the chosen OrderOptions back to the
 * previous screen. Three page views (the main options page, a time picker and a curbside page
 * owned by CurbsideViewContainer) are swapped in and out of one root frame, and currentPage
 * records which one is shown. All pages edit one working copy of the cart's OrderOptions. Results
 * from other dialogs come back through updateParentDialog. The Set button validates a delivery
 * range when needed and then publishes the options.
 */
package com.garrero.modules.orderOptionDialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.orderOptionDialog.curbside.CurbsideViewContainer
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.RestaurantViewModel
import com.zalrofen.models.Address
import com.zalrofen.models.DeliveryArea
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart
import com.zalrofen.services.extensions.changeWordSize
import com.zalrofen.services.extensions.convertToSp
import com.zalrofen.services.extensions.format
import com.zalrofen.services.extensions.getDeliveryDate
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.loopview.LoopView
import com.zalrofen.services.ui.loopview.OnItemSelectedListener
import com.zalrofen.services.ui.views.CustomSwitch
import com.zalrofen.services.utils.RestaurantUtils

import org.jetbrains.anko.doAsync
import org.threeten.bp.LocalDateTime

import timber.log.Timber

/**
 * Order Options dialog.
 *
 * Expects its arguments from [getBundle].
 */
class OrderOptionDialogFragment : BaseDialogFragment<Any>() {
    /**
     * Screen views are reported manually by showOrderOptions, showTimePicker and showCurbside,
     * once per page switch, so automatic tracking for the dialog as a whole is off.
     */
    override var autoTrackViewScreenAnalytics: Boolean = false

    // <editor-fold desc="Properties">
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    /**
     * Assigned lazily by setupViewModel the first time showOrderOptions runs, together with
     * restaurantViewModel.
     */
    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * Stays null until the first showOrderOptions call; updateDeliveryAddress checks for null and
     * opens location search instead of validating the range.
     */
    internal var restaurantViewModel: RestaurantViewModel? = null

    /**
     * The three page views are inflated in setupViews and must exist before any show or update
     * method runs; touching them earlier throws because they are lateinit.
     */
    internal lateinit var orderOptionView: View
    internal lateinit var timePickerView: View
    internal lateinit var curbsideViewContainer: CurbsideViewContainer

    /**
     * Each list holds one inner list of selectable times per day: the date picker's index chooses
     * the outer entry and the hour picker's index chooses a time inside it. All three stay null
     * when the arguments carry no restaurant.
     */
    internal var pickupTimePickerList: ArrayList<ArrayList<LocalDateTime>>? = null
    internal var curbsideTimePickerList: ArrayList<ArrayList<LocalDateTime>>? = null
    internal var deliveryTimePickerList: ArrayList<ArrayList<LocalDateTime>>? = null

    /**
     * Page index: 0 is the main options page, 1 the time picker, 2 the curbside page. The back key
     * and showOrderOptions use it to decide which page to leave.
     */
    internal var currentPage: Int = 0

    /**
     * Replaced in initializeVariables by a copy of the cart's options, so edits only reach the
     * caller through setFulfillmentOption. The curbside update listener can also swap it for a new
     * object.
     */
    internal var orderOptions = OrderOptions()

    /**
     * These names are shared between the Analytics and Embrace calls, so each page enters and
     * exits under the same name.
     */
    private val screenNameOrderOption = "Order Options"
    private val screenNameTimePicker = "Time Picker"
    private val screenNameCurbside= "Curbside Selector"

    companion object {
        // The [Restaurant] data being sent.
        const val restaurantKey: String = "resKey"

        /**
         * The cart travels under "modelKey" and the dismissible flag under "queryKey"; the
         * retrieve helpers below read the same literal keys, so renaming one side breaks the
         * lookup.
         */
        fun getBundle(
            restaurant: Restaurant,
            shoppingCart: ShoppingCart,
            isDismissible: Boolean = true,
            parentName: String? = null
        ): Bundle = bundleOf(restaurantKey to restaurant, "modelKey" to shoppingCart, "queryKey" to isDismissible).apply {
            // The parent name is only stored when given; updatePickupView, updateForDelivery and
            // locationSearchDismissed change their behaviour when it matches HomeFragment or
            // CheckoutFragment.
            parentName?.run { putSerializable(BaseFragment.parentNameKey, parentName) }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Lifecycle">
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds an empty full-screen dialog with a transparent background and a 0.5 dim behind
        // it. The visible sheet comes from the fragment's own view, with content gravity set to
        // the bottom.
        val dialog = Dialog(requireContext(), R.style.DialogTheme_fullscreen)
        val layout = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setContentView(layout)
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0.5f)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // When not dismissible, neither the system cancel nor the back handler below closes the
        // dialog, and the root tap listener in onViewCreated ignores taps as well.
        dialog.setCancelable(retrieveIsDismissable())
        // Back is handled on key up only; key down returns false. Example: with the time picker
        // shown (currentPage 1), releasing back animates to the main page instead of closing the
        // dialog.
        dialog.setOnKeyListener { _, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // On a sub-page, back returns to the main options page; only on the main
                        // page does it pop the dialog, and only when dismissible. The key is
                        // consumed either way.
                        if (currentPage != 0) {
                            showOrderOptions(true)
                        } else {
                            if (retrieveIsDismissable())
                                navController?.popBackStack()
                        }
                        true
                    } else false
                }
                else -> false
            }
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_fragment_order_options_root, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before setupViews because the curbside container and the toggle setup read
        // orderOptions and the time lists.
        initializeVariables()

        // Taps on the dimmed area reach this root listener; the page views are marked clickable in
        // setupViews so taps inside them are consumed before they get here.
        requireView().findViewById<FrameLayout>(R.id.orderoptions_root)?.setOnSafeClickListener {
            if (retrieveIsDismissable())
                navController?.popBackStack()
        }
        setupViews()
    }

    /**
     * The three pages are inflated against the fragment view's parent only to get layout params;
     * none is attached here. showOrderOptions attaches the first one.
     */
    private fun setupViews() {
        val inflater = LayoutInflater.from(context)
        val parent = view?.parent
        // Clickable so a tap anywhere on the sheet is not passed on to the root view's dismiss
        // listener.
        orderOptionView = inflater.inflate(R.layout.dialog_fragment_order_options, parent as? ViewGroup, false).apply {
            isClickable = true
        }
        timePickerView = inflater.inflate(R.layout.dialog_fragment_time_range, parent as? ViewGroup, false).apply {
            isClickable = true
        }
        // Created before the main page is set up because checkFulfillmentToggle, reached from
        // showOrderOptions, may call updateForCurbside on this container.
        curbsideViewContainer = CurbsideViewContainer(
            requireContext(),
            parent as? ViewGroup,
            retrieveRestaurant(),
            orderOptions,
            parentName
        )
        // Order matters: toggles are built from the availability before showOrderOptions selects
        // one of them through updateOrderOptionsView.
        setupCurbsideInteractions()

        setupOrderOptionsView()
        setupOrderOptionsInteractions()
        showOrderOptions()
    }

    private fun initializeVariables() {
        // Falls back to a fresh OrderOptions when the cart or its options are missing.
        retrieveShoppingCart()?.orderOptions?.let { orderOptions = it.copy() }
        // A remembered curbside vehicle from the signed-in user is used only when the cart has
        // none of its own.
        if (orderOptions.curbside == null) {
            orderOptions.curbside = MemoryStorage.user?.curbside
        }
        // Each list is built once per view creation; later page switches reuse them without
        // recomputing.
        pickupTimePickerList = retrieveRestaurant()?.let {
            RestaurantUtils.getTimePickerList(it, "pickup")
        }
        curbsideTimePickerList = retrieveRestaurant()?.let {
            RestaurantUtils.getTimePickerList(it, "curbside")
        }
        deliveryTimePickerList = retrieveRestaurant()?.let {
            RestaurantUtils.getTimePickerList(it, "delivery")
        }
    }

    /**
     * isFirstTime is a flag held by the base class. The first start slides the sheet up; later
     * starts, such as coming back from the location search dialog, use the exit variant of the
     * window animation.
     */
    override fun onStart() {
        super.onStart()
        if (isFirstTime) {
            isFirstTime = false
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        } else {
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown_exit)
        }
    }

    /**
     * Returns to the main page, either at once or after fading out the current page when animate
     * is true. Analytics and Embrace are told the main page is active before any view work.
     */
    private fun showOrderOptions(animate: Boolean = false) {
        Analytics.viewScreen(screenNameOrderOption)
        EmbraceUtils.exitScreen(screenNameTimePicker)
        EmbraceUtils.exitScreen(screenNameCurbside)
        EmbraceUtils.viewScreen(screenNameOrderOption)

        // The page to remove is chosen from currentPage before it is reset to 0. Pages 0 and 1
        // both resolve to the time picker; on the first call it is not attached yet, so removing
        // it changes nothing.
        val pageView = when (currentPage) {
            2 -> curbsideViewContainer.curbsideView
            else -> timePickerView
        }
        currentPage = 0

        // The view model is created on the first visit to the main page so that
        // updateOrderOptionsView below can already start a delivery range check.
        if (restaurantViewModel == null)
            setupViewModel()

        // The animated path only fades the old page out; the page swap itself is handed to the
        // end-action object once the 100 ms fade finishes.
        if (animate) {
            pageView.animate().setInterpolator(AccelerateDecelerateInterpolator())
                .alphaBy(-1.0f)
                .setDuration(100)
                .withEndAction(OrderOptionDialogFragmentShowOrderOptionsClosure(this, pageView))

        } else {
            (orderOptionView.parent as? ViewGroup)?.removeView(orderOptionView)
            // The main page was detached from any earlier parent just above, since addView rejects
            // a view that still has one. The root frame is looked up each time from the fragment
            // view.
            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.addView(orderOptionView)
            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.removeView(pageView)
            retrieveRestaurant()?.let {
                updateOrderOptionsView(it)
            }
        }
    }

    /**
     * Same pattern as showOrderOptions: the animated path fades the main page and defers the swap,
     * while the direct path swaps at once and refreshes the picker.
     */
    private fun showTimePicker(animate: Boolean = false) {
        Analytics.viewScreen(screenNameTimePicker)
        EmbraceUtils.exitScreen(screenNameOrderOption)
        EmbraceUtils.exitScreen(screenNameCurbside)
        EmbraceUtils.viewScreen(screenNameTimePicker)
        currentPage = 1
        if (animate) {
            orderOptionView.animate().setInterpolator(AccelerateDecelerateInterpolator())
                .alphaBy(-1.0f)
                .setDuration(100)
                .withEndAction(OrderOptionDialogFragmentShowTimePickerClosure(this))
        } else {
            // The time picker's title, button and listeners are set up again on every visit, so
            // they follow the current delivery type.
            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.addView(timePickerView)
            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.removeView(orderOptionView)
            setupTimePickerView()
            setupTimePickerInteractions()
        }
    }

    /**
     * Opens the curbside page; currentPage 2 lets the back key and showOrderOptions remove this
     * page later.
     */
    private fun showCurbside(animate: Boolean = false) {
        Analytics.viewScreen(screenNameCurbside)
        EmbraceUtils.exitScreen(screenNameOrderOption)
        EmbraceUtils.exitScreen(screenNameTimePicker)
        EmbraceUtils.viewScreen(screenNameCurbside)
        currentPage = 2
        if (animate) {
            orderOptionView.animate().setInterpolator(AccelerateDecelerateInterpolator())
                .alphaBy(-1.0f)
                .setDuration(100)
                .withEndAction(OrderOptionDialogFragmentShowCurbsideClosure(this))
        } else {
            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.addView(curbsideViewContainer.curbsideView)
            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.removeView(orderOptionView)
            // The container refreshes its content before it is shown, and focus is moved onto the
            // page.
            curbsideViewContainer.updateView()
            curbsideViewContainer.curbsideView.requestFocus()
        }
    }

    /**
     * A false boolean sets the param to [ViewGroup.LayoutParams.WRAP_CONTENT].
     */
    internal fun heightResizeAnimation(amount: Int, interpolator: Interpolator = AccelerateDecelerateInterpolator(), duration: Long = 200, targetView: View? = requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame), ignoreLayoutParam: Boolean = false, doOnEnd: () -> Unit) {
        // Animates the target's layout height from its current height to amount, setting
        // layoutParams.height on every frame. Example: a 300 px cell with amount 0 shrinks to 0
        // over the default 200 ms. A missing target starts from 0 and changes nothing.
        val animation = ValueAnimator.ofInt(targetView?.height ?: 0, amount).apply {
            this.interpolator = interpolator
            this.duration = duration
        }

        // The pivot is placed at the target's bottom edge, matching the bottom-anchored sheet.
        if (targetView != null) targetView.pivotY = targetView.bottom.toFloat()
        animation.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            targetView?.layoutParams?.height = value
            targetView?.requestLayout()
        }

        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                // The reset always targets the root frame, whatever targetView was, so the sheet
                // measures its height naturally again once the animation ends.
                if (!ignoreLayoutParam) {
                    requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = android.view.Gravity.BOTTOM
                    }
                }
                // Runs after the layout reset, so a callback that sets a cell back to WRAP_CONTENT
                // sees the restored root frame.
                doOnEnd()
            }

            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
        animation.start()
    }

    /**
     * Defaults to dismissible only when there are no arguments at all; a bundle without the key
     * yields false from Bundle.getBoolean.
     */
    private fun retrieveIsDismissable(): Boolean =
        arguments?.getBoolean("queryKey") ?: true

    /**
     * Returns null when the arguments are missing or hold a different type, which makes the
     * callers' restaurant-based steps do nothing.
     */
    internal fun retrieveRestaurant(): Restaurant? =
        arguments?.getSerializable(restaurantKey) as? Restaurant

    private fun retrieveShoppingCart(): ShoppingCart? =
        arguments?.getSerializable("modelKey") as? ShoppingCart
    // </editor-fold>

    // <editor-fold desc="ViewModel Setup">
    private fun setupViewModel() {
        // NewInstanceFactory builds RestaurantViewModel scoped to this fragment, so it is kept
        // across later calls in the same fragment.
        viewModelProvider = ViewModelProvider(this, viewModelFactory).also {
            restaurantViewModel = it.get(RestaurantViewModel::class.java)
        }
    }
    // </editor-fold>

    // <editor-fold desc="Listener">
    override fun updateParentDialog(vararg data: Any?) {
        // Results from child dialogs are told apart by the type of the first value: an Address
        // sets a delivery address, a LocalDateTime sets the time, and the literal "NOADDRESS"
        // means location search was closed without a choice. Anything else, including no data, is
        // ignored.
        when (data.firstOrNull()) {
            is Address -> (data.firstOrNull() as? Address)?.run { updateDeliveryAddress(this) }
            is LocalDateTime -> updateTime((data.firstOrNull() as? LocalDateTime))
            "NOADDRESS" -> locationSearchDismissed()
            else -> {}
        }
    }
    // </editor-fold>

    // <editor-fold desc="Setup Order Options View">
    private fun setupOrderOptionsView() {
        // Maps each toggle's display label to its delivery type. mutableMapOf keeps insertion
        // order, so the toggles are always ordered pickup, curbside, delivery for the types that
        // are present.
        val deliveryProviderState = mutableMapOf<String, String>()
        retrieveRestaurant()?.state?.availability?.toMutableList()?.apply {
            // A single type is padded with a second one so the switch always has two toggles.
            // Example: ["curbside"] becomes ["pickup", "curbside"], giving pickup at index 0 and
            // curbside at index 1; updateOrderOptionsView then disables the padded pickup toggle.
            if (this.size == 1) {
                when (this.first()) {
                    "pickup" -> this.add("delivery")
                    "curbside" -> this.add(0, "pickup")
                    "delivery" -> this.add(0, "pickup")
                }
            }
        }?.let { state ->
            if (state.contains("pickup")) deliveryProviderState[getString(R.string.fulfillmentOption_pickup)] = "pickup"
            // The label strings are the map keys, so two types sharing the same label would
            // collapse into one toggle.
            if (state.contains("curbside")) deliveryProviderState[getString(R.string.fulfillmentOption_curbside)] = "curbside"
            if (state.contains("delivery")) deliveryProviderState[getString(R.string.fulfillmentOption_delivery)] = "delivery"
        }

        // Toggles are only added here; this runs once per setupViews.
        orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.addToggles(deliveryProviderState)
    }

    internal fun updateOrderOptionsView(restaurant: Restaurant) {
        // Only single-type restaurants get a disabled toggle: the padded entry from
        // setupOrderOptionsView is greyed out at 0.4 alpha and relabelled as unavailable, with the
        // word "unavailable" drawn at 11 sp.
        restaurant.state?.availability?.apply {
            when {
                // Pickup alone was padded with delivery after it, so the padded toggle is index 1.
                this.size == 1 && this.contains("pickup") -> orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.disableToggle(1) {
                    it.text = getString(R.string.orderoptions_delivery_unavailable)
                    it.alpha = 0.4f
                    it.changeWordSize(Pair("unavailable", 11.0f.convertToSp(requireContext()).toInt()))
                }
                // Curbside or delivery alone was padded with pickup at the front, so the padded
                // toggle is index 0.
                this.size == 1 && this.contains("curbside") -> orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.disableToggle(0) {
                    it.text = getString(R.string.orderoptions_pickup_unavailable)
                    it.alpha = 0.4f
                    it.changeWordSize(Pair("unavailable", 11.0f.convertToSp(requireContext()).toInt()))
                }
                this.size == 1 && this.contains("delivery") -> orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.disableToggle(0) {
                    it.text = getString(R.string.orderoptions_pickup_unavailable)
                    it.alpha = 0.4f
                    it.changeWordSize(Pair("unavailable", 11.0f.convertToSp(requireContext()).toInt()))
                }
            }
        }
        // Runs after any disabling so the toggle matching the saved type is checked last.
        checkFulfillmentToggle(restaurant)
    }

    /**
     * After the curbside page was dismissed without vehicle info, falls back to pickup,
     * or to delivery when pickup isn't available.
     */
    private fun handleDismissedCurbside() {
        // Nothing changes while curbside is selected and a vehicle colour is set; otherwise the
        // page falls back to pickup at toggle 0, or to delivery at toggle 1 when pickup is
        // unavailable.
        if (orderOptions.selectedDeliveryType == "curbside" && !orderOptions.curbside?.vehicle?.color.isNullOrEmpty()) return // No operation
        // Example: availability ["curbside", "delivery"] has no pickup, so delivery, the second
        // toggle, is checked.
        retrieveRestaurant()?.state?.let { state ->
            when {
                state.availability.contains("pickup") -> {
                    orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(0)
                    updatePickupView()
                }
                state.availability.contains("delivery") -> {
                    orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(1)
                    updateForDelivery()
                }
                else -> {
                    Timber.e("Curbside Dismiss Logic not handled for state : ${retrieveRestaurant()?.state}")
                }
            }
        }
    }

    /**
     * Retrieves the restaurants state to determine how to set up the switch toggle
     */
    private fun checkFulfillmentToggle(restaurant: Restaurant) {
        // Converts the saved delivery type into a toggle index using the fixed pickup, curbside,
        // delivery order. A type the restaurant no longer offers leaves no toggle checked and the
        // page unchanged.
        when (orderOptions.selectedDeliveryType) {
            "delivery" -> {
                when {
                    // With all three types present delivery is the third toggle, index 2; with two
                    // types, or delivery padded by pickup, it is index 1.
                    restaurant.state.availability.containsAll(listOf("pickup", "delivery", "curbside")) -> {
                        orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(2)
                        updateForDelivery()
                    }
                    restaurant.state.availability.contains("delivery") -> {
                        orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(1)
                        updateForDelivery()
                    }
                }
            }
            "curbside" -> {
                when {
                    // With pickup present, curbside follows it at index 1; curbside paired only
                    // with delivery comes first at index 0.
                    restaurant.state.availability.containsAll(listOf("pickup", "curbside")) -> {
                        orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(1)
                        curbsideViewContainer.updateForCurbside(
                            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame),
                            orderOptionView,
                            retrieveShoppingCart(),
                            curbsideTimePickerList
                        )
                    }
                    restaurant.state.availability.contains("curbside") -> {
                        // curbside alone sits after the added, disabled pickup toggle
                        orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(if (restaurant.state.availability.size == 1) 1 else 0)
                        curbsideViewContainer.updateForCurbside(
                            requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame),
                            orderOptionView,
                            retrieveShoppingCart(),
                            curbsideTimePickerList
                        )
                    }
                }
            }
            "pickup" -> {
                // Pickup is always the first toggle when present.
                if (restaurant.state.availability.contains("pickup")) {
                    orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(0)
                    updatePickupView()
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Setup Order Option Interactions">
    private fun setupOrderOptionsInteractions() {
        // The switch reports the delivery type string of the chosen toggle. Curbside passes true
        // as the last argument to updateForCurbside, unlike the calls made while restoring state.
        orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.setOnToggleChangeListener { selectedFulfillmentMethod ->
            when (selectedFulfillmentMethod) {
                "pickup" -> updatePickupView()
                "delivery" -> updateForDelivery()
                "curbside" -> curbsideViewContainer.updateForCurbside(
                    requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame),
                    orderOptionView,
                    retrieveShoppingCart(),
                    curbsideTimePickerList,
                    true
                )
            }
        }

        // The first cell opens the curbside page when curbside is selected and location search
        // otherwise; an address picked there comes back through updateParentDialog.
        orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_body)?.setOnSafeClickListener {
            if (orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch).currentSelection == "curbside")
                showCurbside(true)
            else
                navigate(R.id.locationSearchDialogFragment)
        }

        // The time cell only opens the picker when the restaurant has order-ahead data.
        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setOnSafeClickListener {
            if (retrieveRestaurant()?.orderAhead != null)
                showTimePicker(true)
        }

        // Delivery needs the view model's latest delivery area before Set can finish. While that
        // value is absent the tap does nothing, and an empty range list shows the out-of-zone
        // modal instead.
        orderOptionView.findViewById<Button>(R.id.orderoptions_set_button)?.setOnSafeClickListener {
            if (orderOptions.selectedDeliveryType == "delivery") {
                restaurantViewModel?.deliveryArea?.value?.let {
                    if (validateDeliveryRange(it))
                        setFulfillmentOption()
                }
            } else {
                setFulfillmentOption()
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Setup Time Picker View">
    internal fun setupTimePickerView() {
        // Every branch uses the same button text; only the title follows the delivery type, and
        // anything other than delivery or curbside gets the pickup title.
        when (orderOptions.selectedDeliveryType) {
            "delivery" -> {
                timePickerView.findViewById<TextView>(R.id.timerange_title)?.text = getString(R.string.orderoptions_delivery_time)
                timePickerView.findViewById<Button>(R.id.timerange_set_button)?.text = getString(R.string.orderoptions_set_time)
            }
            "curbside" -> {
                timePickerView.findViewById<TextView>(R.id.timerange_title)?.text = getString(R.string.orderoptions_curbside_pickup_time)
                timePickerView.findViewById<Button>(R.id.timerange_set_button)?.text = getString(R.string.orderoptions_set_time)
            }
            else -> {
                timePickerView.findViewById<TextView>(R.id.timerange_title)?.text = getString(R.string.orderoptions_pickup_time)
                timePickerView.findViewById<Button>(R.id.timerange_set_button)?.text = getString(R.string.orderoptions_set_time)
            }
        }

        // Filling the pickers is handed to a background task through doAsync, with this fragment
        // passed to the task object.
        doAsync(task = OrderOptionDialogFragmentSetupTimePickerViewClosure(this))
    }

    /**
     * Called on every visit to the time picker, so each call sets the listeners again for the
     * current picker views.
     */
    internal fun setupTimePickerInteractions() {
        timePickerView.findViewById<ImageView>(R.id.timerange_back)?.setOnSafeClickListener {
            showOrderOptions(true)
        }

        // Picking a date recomputes the hour column for that day index.
        timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.setListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                updateTimePickerHours(index)
            }
        })

        // Picks the time list matching the delivery type, then reads both pickers' indices.
        // Example: date index 1 and hour index 2 select the third time of the second day and
        // return to the main page.
        timePickerView.findViewById<Button>(R.id.timerange_set_button)?.setOnSafeClickListener {
            retrieveRestaurant()?.let { _ ->
                (when (orderOptions.selectedDeliveryType) {
                    "delivery" -> deliveryTimePickerList
                    "curbside" -> curbsideTimePickerList
                    else -> pickupTimePickerList
                })?.run {
                    // A date index outside the list leaves the page open without changes.
                    val dateIndex = requireView().findViewById<LoopView>(R.id.timerange_datepicker).selectedItem
                    this.getOrNull(dateIndex)?.run {
                        when {
                            // A day with no times shows a toast and keeps the picker open.
                            this.isEmpty() -> Toast.makeText(context, getString(R.string.no_available_times), Toast.LENGTH_SHORT).show()
                            this.getOrNull(requireView().findViewById<LoopView>(R.id.timerange_hourpicker).selectedItem) != null -> {
                                val time = this.getOrNull(requireView().findViewById<LoopView>(R.id.timerange_hourpicker).selectedItem)
                                orderOptions.selectedTime = time
                                showOrderOptions(true)
                            }
                            requireView().findViewById<LoopView>(R.id.timerange_hourpicker).selectedItem == 0 -> {
                                orderOptions.selectedTime = null
                                showOrderOptions(true)
                            }
                        }
                    }
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Interactions">
    private fun setupCurbsideInteractions() {
        // Dismissing the curbside page may reset the toggle before returning to the main page;
        // handleDismissedCurbside keeps curbside only when a vehicle colour is set.
        curbsideViewContainer.setOnDismissListener {
            handleDismissedCurbside()
            showOrderOptions(true)
        }
        // The container passes back a whole OrderOptions that replaces the working copy, and says
        // whether to return to the main page.
        curbsideViewContainer.setOnUpdateListener { updatedOrderOptions, presentPage ->
            orderOptions = updatedOrderOptions
            if (presentPage)
                showOrderOptions(true)
        }
        curbsideViewContainer.setOnDisplayCurbsideListener {
            showCurbside(true)
        }
    }

    /**
     * @input: [index] represents the Date the user selected
     */
    internal fun updateTimePickerHours(index: Int) {
        // Runs in the background through doAsync with the chosen day index.
        doAsync(task = OrderOptionDialogFragmentUpdateTimePickerHoursClosure(this, index))
    }
    // </editor-fold>

    // <editor-fold desc="Order Option Actions">
    private fun updateTime(orderOptionTime: LocalDateTime?) {
        // The time is stored even when null, but the cell text only changes for a non-null time,
        // so a null keeps the old text.
        orderOptions.selectedTime = orderOptionTime
        orderOptionTime?.run {
            orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text = orderOptionTime.getDeliveryDate()
        }
    }

    /**
     * Returns false when the delivery area has no ranges and shows the out-of-zone modal; the
     * modal is not awaited, so its buttons act after this has returned.
     */
    private fun validateDeliveryRange(deliveryArea: DeliveryArea): Boolean {
        if (deliveryArea.deliveryRanges.isEmpty()) {
            ModalUtils.displayInfoModal(
                context = requireContext(),
                title = getString(R.string.outsidedeliveryzone_title),
                message = getString(R.string.outsidedeliveryzone_body),
                button_1_text = getString(R.string.enternewaddress),
                button_1_method = {
                    navigate(R.id.locationSearchDialogFragment)
                },
                button_2_text = getString(R.string.cancel),
                button_2_method = {
                    retrieveRestaurant()?.state?.availability?.run {
                        // Cancel moves the toggle away from delivery. Delivery alone re-checks
                        // delivery at index 1 (pickup sits at 0 disabled); delivery with curbside
                        // switches to curbside at index 0; all other cases go to pickup at index
                        // 0.
                        when {
                            this.size == 1 && this.contains("delivery") -> {
                                orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(1)
                                updateForDelivery()
                            }
                            this.size == 2 && this.containsAll(listOf("delivery", "curbside")) -> {
                                orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(0)
                                curbsideViewContainer.updateForCurbside(requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame), orderOptionView, retrieveShoppingCart(), curbsideTimePickerList)
                            }
                            else -> {
                                orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(0)
                                updatePickupView()
                            }
                        }
                    }
                }
            )
            return false
        } else {
            return true
        }
    }

    /**
     * Corresponds back popup for user dismissed location picker.
     */
    fun locationSearchDismissed() {
        // Handles location search closing without an address.
        when {
            // A delivery-only restaurant with no address cannot continue, so the dialog closes.
            // Coming from checkout, the checkout screen is popped too, since the inclusive flag is
            // true.
            retrieveRestaurant()?.isDeliveryOnly == true -> {
                if (orderOptions.selectedAddress == null) {
                    when (parentName) {
                        CheckoutFragment::class.java.simpleName -> navController?.popBackStack(R.id.checkoutFragment, true)
                        else -> navController?.popBackStack()
                    }
                } else {
                    // An address chosen earlier is kept and the delivery page is refreshed.
                    updateForDelivery()
                }
            }
            else -> retrieveRestaurant()?.state?.availability?.run {
                // Other restaurants fall back to the first toggle: curbside when only delivery and
                // curbside are offered, pickup otherwise.
                if (this.size == 2 && this.containsAll(listOf("delivery", "curbside"))) {
                    orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(0)
                    curbsideViewContainer.updateForCurbside(requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame), orderOptionView, retrieveShoppingCart(), curbsideTimePickerList)
                } else {
                    orderOptionView.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.checkToggle(0)
                    updatePickupView()
                }
            }
        }
    }

    /**
     * Switches the page to pickup; the selected time is reset when the type changes.
     */
    private fun updatePickupView() {
        // The time is cleared only on a real type change, so redrawing pickup keeps a time already
        // chosen for pickup.
        if (orderOptions.selectedDeliveryType != "pickup") {
            orderOptions.selectedDeliveryType = "pickup"
            orderOptions.selectedTime = null
        }

        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_title)?.text = resources.getString(R.string.orderoptions_pickup_time)

        // From the home screen the button reads as continuing an order when the cart already has
        // items, or starting one when it doesn't.
        orderOptionView.findViewById<Button>(R.id.orderoptions_set_button)?.text =
            when (parentName) {
                HomeFragment::class.java.simpleName -> {
                    if (retrieveShoppingCart()?.items?.isNotEmpty() == true) {
                        getString(R.string.continue_order)
                    } else
                        getString(R.string.homepage_startorder)
                }
                else -> getString(R.string.orderoptions_setpickupoption)
            }

        // The time cell is only updated when the restaurant has order-ahead data; it can be tapped
        // only when pickup ahead is allowed.
        retrieveRestaurant()?.let { restaurant ->
            restaurant.orderAhead?.let { orderAhead ->
                orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.isEnabled = orderAhead.isPickupAheadAvailable
                when {
                    // A chosen time always wins and is shown with the calendar icon.
                    orderOptions.selectedTime != null -> {
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_calendar,0,R.drawable.v_arrow_down,0)
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text = orderOptions.selectedTime?.getDeliveryDate()
                    }
                    // When pickup is not available right now, the first time of the first
                    // non-empty day is preselected and the cell shows the first available day's
                    // text. Example: lists [[], [10:00, 10:15]] preselect 10:00.
                    !RestaurantUtils.isAvailableNowForASAP(restaurant, "pickup") -> {
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_calendar,0,R.drawable.v_arrow_down,0)
                        pickupTimePickerList?.find { it.isNotEmpty() }?.firstOrNull()?.let { orderOptions.selectedTime = it }
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text =
                            orderAhead.getAvailableDaysWithTimeRange("pickup").firstOrNull()?.getOrderOptionDeliveryText("pickup", orderAhead.minLeadTime)
                    }
                    else -> {
                        // Otherwise the cell reads ASAP with a clock icon, plus a dropdown arrow
                        // only when ordering ahead is possible.
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_clock, 0, if (orderAhead.isPickupAheadAvailable) R.drawable.v_arrow_down else 0,0)
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text = getString(R.string.asap)
                    }
                }
            }
        }

        when {
            // Pickup needs no address, so the first cell is hidden. It is animated away only when
            // it is visible and the root frame already has a height; otherwise it is hidden at
            // once.
            orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility == View.VISIBLE && (requireView().findViewById<FrameLayout>(R.id.orderoptions_root_frame)?.height ?: -1) > 0 -> {
                orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.animate()?.alphaBy(-1.0f)?.setDuration(200)?.start()
                heightResizeAnimation(0, targetView = orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)) {
                    orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility = View.GONE
                    // The height is set back to WRAP_CONTENT after the shrink so a later reveal
                    // measures the cell normally.
                    orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            else -> orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility = View.GONE
        }
    }

    private fun updateDeliveryAddress(address: Address? = null) {
        // Address choice order: the one just passed in, then the one already selected, then the
        // last saved address of the signed-in user.
        var validAddress = when {
            address != null -> address
            orderOptions.selectedAddress != null -> orderOptions.selectedAddress
            MemoryStorage.user?.savedAddresses?.isNotEmpty() == true -> MemoryStorage.user?.savedAddresses?.last()
            else -> null
        }

        // With an address and a view model, only the range check is started and the method
        // returns; the result is later read from the view model's deliveryArea when Set is tapped.
        if (validAddress != null) {
            orderOptions.selectedAddress = validAddress
            orderOptionView.findViewById<TextView>(R.id.orderoptions_first_cell_body_text)?.text = validAddress.streetAddress1 + ", " + validAddress.city
            restaurantViewModel?.let { viewModel ->
                viewModel.validateDeliveryRange(retrieveRestaurant()!!.id!!, validAddress)
                return
            }
        }
        // Reached with no address at all, or when the view model is still null, and opens location
        // search.
        navigate(R.id.locationSearchDialogFragment)
    }

    /**
     * Switches the page to delivery; the selected time is reset when the type changes.
     */
    private fun updateForDelivery() {
        // As with pickup, the time is cleared only when switching from another type.
        if (orderOptions.selectedDeliveryType != "delivery") {
            orderOptions.selectedDeliveryType = "delivery"
            orderOptions.selectedTime = null
        }

        orderOptionView.findViewById<TextView>(R.id.orderoptions_first_cell_title)?.text = resources.getString(R.string.orderoptions_delivery_address)

        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_title)?.text = resources.getString(R.string.orderoptions_delivery_time)

        // Runs before the button and time cell updates and may open location search when no
        // address is found.
        updateDeliveryAddress()

        orderOptionView.findViewById<Button>(R.id.orderoptions_set_button)?.text =
            when (parentName) {
                HomeFragment::class.java.simpleName -> {
                    if (retrieveShoppingCart()?.items?.isNotEmpty() == true) {
                        getString(R.string.continue_order)
                    } else
                        getString(R.string.homepage_startorder)
                }
                else -> getString(R.string.orderoptions_setdeliveryoption)
            }

        // Same time-cell rules as updatePickupView, but driven by delivery-ahead availability and
        // the delivery time list.
        retrieveRestaurant()?.let { restaurant ->
            restaurant.orderAhead?.let { orderAhead ->
                orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.isEnabled = orderAhead.isDeliveryAheadAvailable
                when {
                    orderOptions.selectedTime != null -> {
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_calendar,0,R.drawable.v_arrow_down,0)
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text = orderOptions.selectedTime?.getDeliveryDate()
                    }
                    !RestaurantUtils.isAvailableNowForASAP(restaurant, "delivery") -> {
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_calendar,0,R.drawable.v_arrow_down,0)
                        deliveryTimePickerList?.find { it.isNotEmpty() }?.firstOrNull()?.let { orderOptions.selectedTime = it }
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text =
                            orderAhead.getAvailableDaysWithTimeRange("delivery").firstOrNull()?.getOrderOptionDeliveryText("delivery", orderAhead.minLeadTime)
                    }
                    else -> {
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_clock, 0, if (orderAhead.isDeliveryAheadAvailable) R.drawable.v_arrow_down else 0,0)
                        orderOptionView.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text = getString(R.string.asap)
                    }
                }
            }
        }

        when {
            // The address cell is revealed with an animation only when it is hidden and the main
            // page is already laid out. Example: coming from pickup, it fades in while its height
            // grows to that of the time cell.
            orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility != View.VISIBLE && orderOptionView.height > 0 -> {
                orderOptionView.findViewById<View>(R.id.orderoptions_first_cell_body_curbsideinfo)?.visibility = View.GONE
                orderOptionView.findViewById<TextView>(R.id.orderoptions_first_cell_body_text)?.visibility = View.VISIBLE
                // INVISIBLE keeps the cell in layout so its height can grow while it fades in.
                orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility = View.INVISIBLE
                orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.animate()?.alphaBy(1.0f)?.setDuration(200)?.start()
                heightResizeAnimation(orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_second_cell_frame)?.height ?: 0, targetView = orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)) {
                    orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility = View.VISIBLE
                    orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            else -> {
                // The first cell is shared with the curbside page, so its curbside info is hidden
                // and the plain address text is shown.
                orderOptionView.findViewById<View>(R.id.orderoptions_first_cell_body_curbsideinfo)?.visibility = View.GONE
                orderOptionView.findViewById<TextView>(R.id.orderoptions_first_cell_body_text)?.visibility = View.VISIBLE
                orderOptionView.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hands [orderOptions] back to the previous back stack entry and closes the dialog.
     * Order info analytics are sent only when the options differ from the cart's.
     */
    private fun setFulfillmentOption() {
        // Compares address, time, type and vehicle colour and type with the cart's original
        // options. With no cart the original side is null, so any non-null field counts as a
        // change.
        val orderOptionChanged = orderOptions.run {
            val original = retrieveShoppingCart()?.orderOptions
            original?.selectedAddress != this.selectedAddress ||
                original?.selectedTime != this.selectedTime ||
                original?.selectedDeliveryType != this.selectedDeliveryType ||
                original?.curbside?.vehicle?.color != this.curbside?.vehicle?.color ||
                original?.curbside?.vehicle?.vehicleType != this.curbside?.vehicle?.vehicleType
        }
        if (orderOptionChanged) {
            // The time is sent as yyyyMMddHHmm, or "ASAP" when none is chosen, along with the
            // delivery type.
            doAsync {
                Analytics.changeOrderInfo(
                    null,
                    arrayListOf(orderOptions.selectedTime?.format("yyyyMMddHHmm")
                        ?: "ASAP", orderOptions.selectedDeliveryType))
            }
        } else {
            doAsync(task = OrderOptionDialogFragmentSetFulfillmentOptionClosure2)
        }
        // The result goes to the previous back stack entry under this class's simple name together
        // with the working options, before the dialog is popped.
        updatePreviousStackEntry(true, this@OrderOptionDialogFragment.javaClass.simpleName, orderOptions)
        navController?.popBackStack()
    }
    // </editor-fold>
}
