/*
 * Shows the home screen: a greeting, a reorder or order-tracking card, and a restaurant card with
 * a start-order button, all driven by the shared state in MemoryStorage. onViewCreated wires the
 * click handlers, then binds LiveData observers from MemoryStorageViewModel to the view lifecycle,
 * then applies the saved fulfillment preference to the cart, then hands the selected restaurant
 * and cart to a background task. The observers keep the greeting, the card and the button's label
 * and enabled state in step with the user, cart, menu, restaurant and recent order. Flags make the
 * greeting, the fulfillment preference and the closer-location toast run once per fragment
 * instance. Results from the order-option dialog come back through
 * updateParentFragmentWithSuccess, which stores them in the cart and moves the parent pager to the
 * menu page.
 */
package com.garrero.modules.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.modules.mainViewPager.MainViewPagerFragment
import com.garrero.modules.navBarMenu.orderHistory.OrderHistoryFragment
import com.garrero.modules.order.confirmation.user.UserConfirmationFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.utils.AppUtils
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.NavigationUtils
import com.garrero.utils.navigation.SC_DARK
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.CustomToast
import com.garrero.viewModels.MemoryStorageViewModel
import com.garrero.viewModels.RestaurantViewModel
import com.zalrofen.models.Optional
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.models.User
import com.zalrofen.services.extensions.getCnWhen
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.utils.RestaurantUtils
import com.google.android.material.button.MaterialButton
import org.jetbrains.anko.doAsyncResult
import timber.log.Timber

class HomeFragment : BaseFragment() {

    /**
     * Screen views are reported from setMenuVisibility when this page becomes the visible pager
     * page.
     */
    override var autoTrackViewScreenAnalytics: Boolean = false
    override var screenName: String = "Home"
    override var isViewPager: Boolean = true
    override var statusBarColor: Int? = SC_DARK

    private lateinit var viewModelProvider: ViewModelProvider
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    /**
     * Set by updateGreetings and read as the default of updateView's updateGreetings argument, so
     * that argument is true only until the first greeting has been written.
     */
    private var hasGreetingBeenUpdated: Boolean = false
    /**
     * Set only when the toast is actually shown, so a later call can still prompt if no closer
     * location was found before.
     */
    private var hasPromptedCloserLocation = false
    /**
     * Assigned in setupInteractions, so reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var restaurantListener: HomeRestaurantClickListener
    /**
     * Set once a user exists, even if the saved key turns out invalid or no restaurant is
     * selected, so the preference is tried at most once per instance.
     */
    private var isPreviousFulfillmentMethodSelected = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //To disable back press for home
        backPressCallback?.isEnabled = false

        // Handlers and observers are set up before the cart is adjusted, and the cart is adjusted
        // before updateView hands it to the background task, so that task sees the preferred
        // fulfillment method.
        setupInteractions()
        setupObservables()
        checkForPreviousFulfillmentMethod()
        updateView()
        Analytics.additionalInfo(screenName)
    }

    override fun updateParentFragmentWithSuccess(vararg data: Any?) {
        // The first item names the sender's class and the second carries its payload; other
        // senders are ignored.
        when (data.firstOrNull()) {
            OrderOptionDialogFragment::class.simpleName -> {
                // If the second item is missing or is not OrderOptions, the cart is left as it
                // was, but the analytics event and the page switch below still happen.
                data.getOrNull(1)?.let { it as? OrderOptions }?.apply {
                    MemoryStorage.shoppingCart?.orderOptions = this
                    // The delivery time is derived from the newly chosen time, so cnWhen always
                    // matches the stored options.
                    MemoryStorage.shoppingCart?.cnWhen = selectedTime.getCnWhen()
                    // Notifies cart observers so every screen reading the cart sees the new
                    // options.
                    MemoryStorage.invokeShoppingCartChangeObserver()
                }
                // The first item has just matched the dialog's simple name, so that name is what
                // gets logged.
                Analytics.startOrder(data.firstOrNull()!! as String)
                (parentFragment as? MainViewPagerFragment)?.showMenuPage()
            }
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Called as pager pages change; only the page becoming visible reports a view.
        if (menuVisible) {
            Analytics.viewScreen(screenName, parentName)
            EmbraceUtils.viewScreen(screenName)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<FrameLayout>(R.id.home_restaurant_frame)?.setOnSafeClickListener(null)
        view?.findViewById<ImageView>(R.id.home_menu)?.setOnSafeClickListener(null)
    }

    /**
     * Three states: no user hides and disables the card; a user with a recent order shows tracking
     * text with no icon; a user without one shows the reorder text, its icon and the history
     * label. The click handler reads the same MemoryStorage.recentOrderId, so the label and its
     * destination agree.
     */
    internal fun updateReorderFrame(user: User?, recentOrderId: String?) {
        user?.let {
            requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.isEnabled = true
            recentOrderId?.let {
                requireView().findViewById<TextView>(R.id.home_reorder_text)?.text = getString(R.string.check_order_status)
                requireView().findViewById<TextView>(R.id.home_reorder_text)?.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0)
                requireView().findViewById<TextView>(R.id.home_reorder_button).text = getString(R.string.track_order)
            } ?: run {
                requireView().findViewById<TextView>(R.id.home_reorder_text)?.text = getString(R.string.reorder_your_fav)
                requireView().findViewById<TextView>(R.id.home_reorder_text)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v_reorder,0, 0,0)
                requireView().findViewById<TextView>(R.id.home_reorder_button)?.text = getString(R.string.view_history)
            }
        } ?: run {
            requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.isEnabled = false
        }
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.home_menu)?.setOnSafeClickListener {
            router?.showNavbar()
        }

        // With a recent order, opens its confirmation screen sliding up; otherwise opens order
        // history, passing this class's simple name as the argument.
        requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.setOnSafeClickListener {
            MemoryStorage.recentOrderId?.let {
                val extras = UserConfirmationFragment.getBundle(it)
                val navOption = NavigationUtils.getNavOption(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                navigate(R.id.userConfirmationFragment, extras, navOption)
            } ?: run {
                val extras = OrderHistoryFragment.getBundle(javaClass.simpleName)
                val navOption = NavigationUtils.getNavOption(R.anim.enter_from_left, R.anim.exit_to_left)
                navigate(R.id.orderHistoryFragment, extras, navOption)
            }
        }

        // Built here, so the listener exists only once the view has been created.
        restaurantListener = HomeFragmentSetupInteractionsClosure3(this)
    }

    private fun setupObservables() {
        // Each observer below is tied to viewLifecycleOwner, so it stops receiving updates when
        // the view is destroyed, and each observe call is followed by the matching initiate call.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        val restaurantViewModel = viewModelProvider.get(RestaurantViewModel::class.java)
        val memoryStorageViewModel = viewModelProvider.get(MemoryStorageViewModel::class.java)

        memoryStorageViewModel.apply {
            // User changes refresh both the greeting and the reorder card, using the current
            // recent order id.
            Observer<Optional<User>> { user ->
                updateGreetings(user.data)
                updateReorderFrame(user.data, MemoryStorage.recentOrderId)
            }.also { userStorage.observe(viewLifecycleOwner, it) }
            initiateMemoryStorageUserObservable()

            Observer<Restaurant> {
                // Availability both allows or blocks swiping in the parent pager and enables or
                // disables the start-order button.
                val isAvailable = it.state.isAvailable

                (parentFragment as? MainViewPagerFragment)?.setViewPagerUserInput(isAvailable)
                Timber.e("is menu available ${isAvailable}")

                requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame)?.findViewById<MaterialButton>(R.id.vrh_start_order_button)?.isEnabled =  isAvailable
            }.also { restaurantStorage.observe(viewLifecycleOwner, it) }
            initiateRestaurantMemoryStorageObservable()

            Observer<Boolean> {
                // A false value is ignored; a true value re-runs updateView, animating only the
                // cards.
                if (it) {
                    updateView(true)
                    // A null cart or an empty item list reads as start order; any item turns the
                    // label into continue order.
                    if (MemoryStorage.shoppingCart?.items.isNullOrEmpty()) {
                        requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame)?.let {
                            it?.findViewById<MaterialButton>(R.id.vrh_start_order_button)?.text = getString(R.string.homepage_startorder)
                        }
                    }else {
                        requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame)?.let {
                            it?.findViewById<MaterialButton>(R.id.vrh_start_order_button)?.text = getString(R.string.continue_order)
                        }
                    }
                }
            }.also { shoppingCartsChangeStorage.observe(viewLifecycleOwner, it) }
            initiateShoppingCartMemoryStorageObservable()

            Observer<Boolean>{ hasMenuChanged ->
                if (hasMenuChanged) {
                    Timber.e("menu changed $hasMenuChanged  is menu null ${MemoryStorage.restaurantMenu != null }")
                    requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame)?.let {
                        // The button is enabled only while a menu is loaded.
                        it?.findViewById<MaterialButton>(R.id.vrh_start_order_button)?.isEnabled = MemoryStorage.restaurantMenu != null
                    }
                }
            }.also { menuChangedObservable.observe(viewLifecycleOwner, it) }
            initiateMenuObservable()

            Observer<String> {
                // A new recent order id switches the card to tracking and the greeting to the
                // thank-you text.
                updateReorderFrame(MemoryStorage.user, it)
                updateGreetings(MemoryStorage.user)
            }.also { recentOrderIdObservable.observe(viewLifecycleOwner, it) }
            initiateRecentOrderIdObservable()
        }
    }

    /**
     * Needs both a selected restaurant and a cart: with no restaurant nothing happens, with no
     * cart only an error is logged. Defaults are evaluated per call, so updateView(true) from the
     * cart observer animates only the cards and asks for the greeting only if none was written
     * yet.
     */
    private fun updateView(onlyAnimateRestaurantFrame: Boolean = false, updateGreetings: Boolean = !hasGreetingBeenUpdated) {
        MemoryStorage.selectedRestaurant?.let { restaurant ->
            MemoryStorage.shoppingCart?.let { shoppingCart ->
                doAsyncResult(task = HomeFragmentUpdateViewInlinedLetLambda1(shoppingCart, restaurant, this@HomeFragment, updateGreetings, onlyAnimateRestaurantFrame))
            } ?: run {
                Timber.e("No shopping cart to update view")
            }
        }
    }

    /**
     * A user with a recent order gets the hey-name heading and a thank-you body; a user without
     * one gets the time-based greeting plus the first name, so with a greeting of "Good morning"
     * and firstName "Sam" the heading is "Good morning, Sam!"; no user gets the new-user greeting
     * plus "!". The body modifier is picked at random on each call, so it can change whenever an
     * observer fires.
     */
    internal fun updateGreetings(user: User?) {
        user?.let {
            MemoryStorage.recentOrderId?.let {
                requireView().findViewById<TextView>(R.id.home_name)?.text = getString(R.string.home_hey_name, user.firstName)
                requireView().findViewById<TextView>(R.id.home_body)?.text = getString(R.string.thanks_for_order)
            } ?: run {
                requireView().findViewById<TextView>(R.id.home_name)?.text = AppUtils.getGreetingsForLoggedinUser(requireContext()) + ", ${user.firstName}!"
                requireView().findViewById<TextView>(R.id.home_body)?.text = resources.getStringArray(R.array.loggedin_user_emotive_modifiers).random()
            }
        } ?: run {
            requireView().findViewById<TextView>(R.id.home_name)?.text = AppUtils.getGreetingsForNewUser(requireContext()) + "!"
            requireView().findViewById<TextView>(R.id.home_body)?.text = resources.getStringArray(R.array.new_users_emotive_modifiers).random()
        }
        hasGreetingBeenUpdated = true
    }

    private fun checkForPreviousFulfillmentMethod() {
        if (!isPreviousFulfillmentMethodSelected) {
            MemoryStorage.user?.let { user ->
                val fulfillmentKey = SpStorage.getStringKey(requireContext(), "fulfillmentKey")
                MemoryStorage.selectedRestaurant?.let { restaurant ->
                    val isValidFulfillmentMethod = fulfillmentKey.isNotEmpty() && RestaurantUtils.isAvailableNowForASAP(restaurant, fulfillmentKey)

                    if (isValidFulfillmentMethod) {
                        // Every assignment goes through orderOptions?., so a cart without order
                        // options is left unchanged; keys other than these two also change
                        // nothing.
                        MemoryStorage.shoppingCart?.also { shoppingCart ->
                            when (fulfillmentKey) {
                                "delivery" -> {
                                    shoppingCart.orderOptions?.selectedDeliveryType = "delivery"

                                    if (shoppingCart.orderOptions?.selectedAddress == null) {
                                        // An address chosen earlier is kept; otherwise the user's
                                        // last saved address is used, or null if there are none.
                                        shoppingCart.orderOptions?.selectedAddress = user.savedAddresses?.lastOrNull()
                                    }
                                }

                                "curbside" -> {
                                    if (shoppingCart.orderOptions?.curbside == null) {
                                        shoppingCart.orderOptions?.curbside = user.curbside
                                    }
                                    // The type switches to curbside only when curbside details
                                    // exist, either already on the cart or copied from the user.
                                    shoppingCart.orderOptions?.curbside?.let {
                                        shoppingCart.orderOptions?.selectedDeliveryType = "curbside"
                                    }
                                }
                            }
                        }
                    }
                }
                isPreviousFulfillmentMethodSelected = true
            }
        }
    }

    /**
     * Alpha 0 is the start point for alphaBy(1f), so each fade ends fully opaque.
     */
    private fun hideGreetings() {
        requireView().findViewById<ImageView>(R.id.home_menu)?.alpha = 0f
        requireView().findViewById<TextView>(R.id.home_name)?.alpha = 0f
        requireView().findViewById<TextView>(R.id.home_body)?.alpha = 0f
    }

    private fun hideHomeCard() {
        requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.alpha = 0f
        requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame)?.alpha = 0f
    }

    /**
     * The full run hides everything and fades the menu icon first, handing animateRestaurantFrame
     * to that animation's end action; the short run skips the greeting and fades only the cards.
     */
    internal fun animateUI(onlyAnimateRestaurantFrame: Boolean = false) {
        if (!onlyAnimateRestaurantFrame) {
            hideGreetings()
            hideHomeCard()
            animateGreetings {
                animateRestaurantFrame()
            }
        } else {
            hideHomeCard()
            animateRestaurantFrame()
        }
    }

    private fun animateGreetings(listener: () -> Unit) {
        requireView().findViewById<ImageView>(R.id.home_menu)?.animate()?.apply {
            interpolator = AccelerateInterpolator()
            alphaBy(1f)
            duration = 300
            withEndAction(HomeFragmentAnimateGreetingsClosure(this@HomeFragment, listener))
        }?.start()
    }

    private fun animateRestaurantFrame() {
        requireView().findViewById<LinearLayout>(R.id.home_reorder_frame)?.animate()?.apply {
            interpolator = AccelerateDecelerateInterpolator()
            alphaBy(1f)
            // Without a user the card is hidden by updateReorderFrame, so its fade is given no
            // duration.
            duration = if (MemoryStorage.user != null) 400 else 0
            withEndAction(HomeFragmentAnimateRestaurantFrameClosure(this@HomeFragment))
        }?.start()
    }

    internal fun checkForCloserLocation() {
        if (!hasPromptedCloserLocation && MemoryStorage.currentLocation != null) {
            // The sorted list puts the best match for the current location first, and only its id
            // is compared.
            val id = RestaurantUtils.getSortedRestaurantLocations(
                MemoryStorage.company?.locations,
                MemoryStorage.currentLocation
            )?.firstOrNull()?.id
            // The toast is anchored to the restaurant card's address view and shown inside the
            // root layout; with no selected restaurant, any found id differs and the toast is
            // shown.
            if (id != null && id != MemoryStorage.selectedRestaurant?.id) {
                CustomToast(
                    requireContext(),
                    getString(R.string.closer_location),
                    requireView().findViewById<FrameLayout>(R.id.home_restaurant_frame).findViewById(R.id.vrh_address),
                    requireView().findViewById<ConstraintLayout>(R.id.home_root)
                ).show()
                hasPromptedCloserLocation = true
            }
        }
    }

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
