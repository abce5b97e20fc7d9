/*
 * Hosts the app's single-activity shell: it picks a restaurant (or opens the location picker),
 * then builds the side drawer, the main view pager fragment and the LiveData observers. The first
 * part of setup runs in onCreate. The rest is held in the finishSetup lambda, which runs either at
 * once or when the restaurant storage emits a value while setup is still unfinished. The
 * isInitialSetupComplete flag makes sure it runs only once. Drawer contents follow the user in
 * MemoryStorage, and routing goes through navigate, which logs navigation failures instead of
 * throwing them.
 */
package com.garrero.modules.main

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.checkout.editNameDialog.EditNameDialogFragment
import com.garrero.modules.locationPicker.LocationPickerFragment
import com.garrero.modules.mainViewPager.MainViewPagerFragment
import com.garrero.modules.mainViewPager.PageSwitcher
import com.garrero.modules.navBarMenu.accountSettings.AccountSettingsDialogFragment
import com.garrero.modules.navBarMenu.authorization.login.LoginSignupDialogFragment
import com.garrero.modules.navBarMenu.legal.LegalDialogFragment
import com.garrero.modules.navBarMenu.navbarViewHolder.NavBarViewHolder
import com.garrero.modules.navBarMenu.orderHistory.OrderHistoryFragment
import com.garrero.modules.navBarMenu.paymentMethod.PaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.savedAddresses.SavedAddressesDialogFragment
import com.garrero.modules.order.confirmation.user.UserConfirmationFragment
import com.garrero.utils.AppUtils
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.api.API
import com.garrero.utils.navigation.BaseActivity
import com.garrero.utils.navigation.BaseRouter
import com.garrero.utils.navigation.NavigationUtils
import com.garrero.utils.navigation.safeGetBackStackEntry
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.adapters.ViewPagerFragmentStateAdapter
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.utils.ui.views.RootView
import com.garrero.viewModels.CustomerViewModel
import com.garrero.viewModels.MemoryStorageViewModel
import com.garrero.viewModels.PushNotificationViewModel
import com.zalrofen.models.Optional
import com.zalrofen.models.Restaurant
import com.zalrofen.models.User
import com.zalrofen.services.extensions.capitalizeEveryWord
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SecureStorage
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.utils.RegexLibrary
import com.facebook.login.LoginManager
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import jp.wasabeef.glide.transformations.BlurTransformation

import org.jetbrains.anko.backgroundDrawable

import siftscience.android.Sift

import timber.log.Timber

/**
 * This is the main entry point into the app.  Internal navigation once the app is finished loading
 * run through the mainViewPager Fragment.
 */
class MainActivity : BaseActivity(), BaseRouter {
    override var autoTrackViewScreenAnalytics: Boolean = false
    /**
     * Assigned only in setupViewPager, so the destination listener checks isInitialized before
     * touching it.
     */
    internal lateinit var mainViewPagerFragment: MainViewPagerFragment
    /**
     * Holds the same object as mainViewPagerFragment once setupViewPager runs, and stays null
     * before that, so viewPagerDisplay does nothing until setup finishes.
     */
    private var pageSwitcher : PageSwitcher? = null
    private lateinit var drawerAdapter: NonPaginatedAdapterRecylerview<String>
    private lateinit var customerViewModel: CustomerViewModel
    private lateinit var memoryStorageViewModel: MemoryStorageViewModel
    private lateinit var pushNotificationViewModel: PushNotificationViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * NewInstanceFactory builds each view model with its no-argument constructor, and the provider
     * keeps them for this activity's lifetime.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    /**
     * Collects the reload subscriptions made in onReloadRequired so that onDestroy can clear them.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()
    //The adapter to bind to the ViewPager
    private var adapter: ViewPagerFragmentStateAdapter? = null
    /**
     * The second half of setup, shared by the direct path in onCreate and the restaurant observer.
     * Its steps need the view models, so setupViewModel must have run first.
     */
    private var finishSetup: (() -> Unit)? = null
    /**
     * Set as the last step of finishSetup, so a later restaurant emission does not build the
     * drawer, pager and observers a second time.
     */
    private var isInitialSetupComplete = false
    //Keeps track of whether or not the user has already been prompted to enter their name
    private var hasPromptedNameValidationError = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNewIntentExtras()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Sift session is opened here and is paired with resume, pause and close in the
        // matching lifecycle callbacks below.
        Sift.open(this)
        Sift.collect()

        setContentView(R.layout.activity_main)

        // Make status bar transparent and lay the content out behind it
        window.statusBarColor = Color.TRANSPARENT
        val decor: View = window.decorView
        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets the layout extend under the now
        // transparent status bar.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        setupBackgroundBlur()

        // Runs any fragment transactions queued so far right away, before the observers and the
        // nav host lookups below depend on the fragment state.
        supportFragmentManager.executePendingTransactions()

        // Order matters here: setupViewModel has to set memoryStorageViewModel before
        // setupRestaurantObserver reads it, or the lateinit access throws.
        setupLifeCycleObserver()
        setupViewModel()
        setupRestaurantObserver()

        //Re-Use Variable for both cases
        finishSetup = {
            setupDrawer()
            setupViewPager()
            setupUserObserver()
            setupPushNotificationObserver()
            setupNavControlBackStackChangeListener()
            isInitialSetupComplete = true
        }

        // There are three start paths. With a restaurant already chosen, setup finishes now. With
        // a single-location company, its first location is chosen and setup finishes. Otherwise
        // the location picker opens, and setup waits for the restaurant observer.
        if (MemoryStorage.selectedRestaurant != null) {
            finishSetup?.invoke()
        } else {
            //If the company has a single location select it, otherwise ask the user to choose one
            if (MemoryStorage.company != null && MemoryStorage.company?.isSingleLocation == true) {
                // firstOrNull leaves selectedRestaurant null when the company lists no locations,
                // but finishSetup still runs.
                MemoryStorage.selectedRestaurant = MemoryStorage.company?.locations?.firstOrNull()
                finishSetup?.invoke()
            } else {
                // Setup is deferred on this path. The restaurant observer calls finishSetup when
                // restaurantStorage emits while isInitialSetupComplete is false.
                navigate(
                    R.id.locationPickerFragment,
                    LocationPickerFragment.getBundle(true),
                    NavigationUtils.getNavOption(android.R.anim.fade_in, R.anim.slide_down)
                )
            }
        }
    }

    /**
     * Any exception from the NavController, for example when there is no nav host or no
     * destination for resId, is logged and swallowed, so callers never see a failed navigation.
     */
    override fun navigate(resId: Int, bundle: Bundle?, navOptions: NavOptions) {
        try {
            findNavController(R.id.nav_host_fragment).navigate(resId, bundle, navOptions)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Decides between doing nothing, re-pushing the selected restaurant to check for menu changes,
     * and restarting the app, based on the current destination, the back stack and the cart.
     */
    override fun onReloadRequired() {

        Timber.e("Reload required  ${MemoryStorage.shoppingCart?.items?.isEmpty()}")

        // When no NavController can be found, navController stays null. Both checks below then
        // pass (the label is null and safeGetBackStackEntry yields null), so the reload continues.
        val navController = try {
            findNavController(R.id.nav_host_fragment)
        } catch (e: Exception) {
            null
        }
        val currentFragmentBackStackEntry = navController?.currentBackStackEntry

        //If the user is in the middle of a checkout they should be shown a prompt, and not auto reloaded
        if (currentFragmentBackStackEntry?.destination?.label != null &&
            (currentFragmentBackStackEntry.destination.label == CheckoutFragment::class.java.simpleName || currentFragmentBackStackEntry.destination.label == UserConfirmationFragment::class.java.simpleName)) {
            return
        }

        //Nothing is reloaded while the change password dialog is on the back stack
        if (navController?.safeGetBackStackEntry(R.id.changePasswordDialogFragment) == null) {
            //If the user has items in cart - just reload selected restaurant
            if (MemoryStorage.shoppingCart?.items?.isNotEmpty() == true) {
                val restaurant = MemoryStorage.selectedRestaurant
                if (restaurant != null) {
                    // The one-shot subscription is registered before the restaurant is pushed
                    // below, so a menu-change value produced after that push reaches it. take(1)
                    // handles only the first value.
                    disposable.add(MemoryStorage.menuChangedObservable
                        .take(1)
                        .subscribeOn(Schedulers.io())
                        .subscribe(object: Consumer<Boolean> {
                            override fun accept(didMenuChange: Boolean) {
                                MemoryStorage.menuChangedObservable.unsubscribeOn(Schedulers.io())
                                if (didMenuChange) {
                                    // Only a changed menu restarts the app. A false value leaves
                                    // the cart and screen as they are.
                                    AppUtils.restartApp(this@MainActivity)
                                }
                            }
                        }))
                    // Re-emitting the current restaurant is what makes the menu check happen. If
                    // selectedRestaurant is null, nothing is pushed and nothing reloads.
                    MemoryStorage.selectedRestaurantObservable.onNext(restaurant)
                }
            } else { //With an empty cart the app is restarted
                AppUtils.restartApp(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Sift.resume(this)
    }

    override fun onPause() {
        super.onPause()
        Sift.pause()
    }

    override fun onDestroy() {
        // Disposes of pending reload subscriptions before the activity is torn down, so their
        // callbacks cannot restart the app from a destroyed activity.
        disposable.clear()
        super.onDestroy()
        Sift.close()
    }

    override fun updateViewPagerFragments() {
        // The safe calls make this a no-op whenever adapter is null. Otherwise every fragment in
        // the adapter's list is told to refresh.
        adapter?.fragmentList?.forEach { fragment ->
            fragment.updateParentFragmentWithSuccess()
        }
    }

    private fun setupBackgroundBlur() {
        //Set background based on boolean
        if (resources.getBoolean(R.bool.blurBackground)) {
            // Loads a blurred copy of the splash icon into the root view only when the
            // blurBackground resource flag is true. Otherwise the layout's own background stays.
            Glide.with(this)
                .load(R.drawable.splash_icon)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(22, 2)))
                .into(object : CustomViewTarget<RootView, Drawable>(findViewById(R.id.main_rootview)) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        Timber.e("failed $errorDrawable")
                    }

                    override fun onResourceCleared(placeholder: Drawable?) {
                        Timber.e("Cleared $placeholder")
                    }

                    // Stacks the current background under the blurred image in a
                    // TransitionDrawable and cross-fades between them over 1000 ms, instead of
                    // swapping them abruptly.
                    override fun onResourceReady(backgroundDrawable: Drawable, transition: Transition<in Drawable>?) {
                        val originalBackgroundDrawable = findViewById<RootView>(R.id.main_rootview).background

                        val layers = arrayOf<Drawable?>(
                            originalBackgroundDrawable,
                            backgroundDrawable
                        )

                        val transitionBackgroundDrawable = TransitionDrawable(layers)
                        findViewById<RootView>(R.id.main_rootview)?.backgroundDrawable = transitionBackgroundDrawable
                        transitionBackgroundDrawable.startTransition(1000)
                    }
                })
        }
    }

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        customerViewModel = viewModelProvider[CustomerViewModel::class.java]
        memoryStorageViewModel = viewModelProvider[MemoryStorageViewModel::class.java]
        pushNotificationViewModel = viewModelProvider[PushNotificationViewModel::class.java]
    }

    private fun setupUserObserver() {
        // Every user emission refreshes the drawer. The name check below runs at most once per
        // activity instance, because the flag is set only after the edit-name dialog is opened.
        memoryStorageViewModel.userStorage.observe(this, object: Observer<Optional<User>> {
            override fun onChanged(user: Optional<User>?) {
                updateDrawer()
                if (!hasPromptedNameValidationError) {
                    val data = user?.data
                    //Checks if user's name does not meet the requirements for our name fields
                    if (data != null && (data.serverResponse == 1 || data.serverResponse == 8)) {
                        if (!RegexLibrary.nameValidation.matches(data.firstName) ||
                            !RegexLibrary.nameValidation.matches(data.lastName)) {
                            navigate(R.id.editNameDialogFragment, EditNameDialogFragment.getBundle(
                                data
                            ))
                            hasPromptedNameValidationError = true
                        }
                    }
                }
            }
        })
        // The observer is attached first, then the view model's user feed is started.
        memoryStorageViewModel.initiateMemoryStorageUserObservable()
    }

    private fun setupRestaurantObserver() {
        // The emitted restaurant itself is ignored. The emission only matters as the signal to
        // finish a deferred setup.
        memoryStorageViewModel.restaurantStorage.observe(this, object: Observer<Restaurant> {
            override fun onChanged(t: Restaurant?) {
                if (!isInitialSetupComplete) {
                    finishSetup?.invoke()
                }
            }
        })
        memoryStorageViewModel.initiateRestaurantMemoryStorageObservable()
    }

    private fun setupPushNotificationObserver() {
        pushNotificationViewModel.pushNotification.observe(this, object: Observer<RemoteMessage> {
            override fun onChanged(pushNotification: RemoteMessage?) {
                // Shows one info modal per push. A missing notification, title or body becomes an
                // empty string rather than being skipped.
                ModalUtils.displayInfoModal(
                    this@MainActivity,
                    pushNotification?.notification?.title ?: "",
                    pushNotification?.notification?.body ?: "",
                    button_1_text = getString(R.string.ok)
                )
            }
        })
        pushNotificationViewModel.initiatePushNotificationObservable()
    }

    private fun setupNavControlBackStackChangeListener() {
        val navController = findNavController(R.id.nav_host_fragment)
        navController.addOnDestinationChangedListener(object: NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
                // The view pager's back callback is enabled only on the MainFragment destination
                // or at the root of the back stack. For example, a dialog opened over MainFragment
                // has a previous entry and a different label, so back goes to the NavController
                // instead.
                if (this@MainActivity::mainViewPagerFragment.isInitialized && mainViewPagerFragment.backPressCallback != null) {
                    mainViewPagerFragment.backPressCallback?.isEnabled =
                        destination.label == MainFragment::class.java.simpleName || controller.previousBackStackEntry == null
                }
            }
        })
    }

    override fun onBackPressed() {
        //If the Navbar Menu Is Open and the user selects back, close the menu
        if (findViewById<DrawerLayout>(R.id.main_drawerlayout).isDrawerOpen(findViewById<View>(R.id.navbar_layout))) {
            findViewById<DrawerLayout>(R.id.main_drawerlayout).closeDrawer(findViewById<View>(R.id.navbar_layout))
        } else {
            super.onBackPressed()
        }
    }

    override fun showNavbar() {
        // On API 27 (O_MR1) and above, KEYBOARD_PRESS feedback is used. Older devices get
        // CONTEXT_CLICK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            findViewById<DrawerLayout>(R.id.main_drawerlayout).performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS)
        }
        else{
            findViewById<DrawerLayout>(R.id.main_drawerlayout).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
        // Records the side menu as a screen view each time the drawer is opened.
        Analytics.viewScreen("Side menu")
        findViewById<DrawerLayout>(R.id.main_drawerlayout).openDrawer(findViewById<View>(R.id.navbar_layout),true)
    }

    override fun hideNavbar() {
        findViewById<DrawerLayout>(R.id.main_drawerlayout).closeDrawer(findViewById<View>(R.id.navbar_layout),true)
    }

    override fun viewPagerDisplay(page: PageSwitcher.Page, smoothScroll: Boolean) {
        if(pageSwitcher != null){
            pageSwitcher?.switchTo(page, smoothScroll)
        }
    }

    private fun setupDrawer() {
       //Sets the width of the drawer to 76% of the screen width
        val params = findViewById<View>(R.id.navbar_layout).layoutParams
        // Width comes from the system display metrics. For example, a 1080 px wide screen gives
        // 1080 × 0.76 = 820.8, which truncates to 820 px.
        params.width = (Resources.getSystem().getDisplayMetrics().widthPixels * 0.76).toInt()
        findViewById<View>(R.id.navbar_layout).layoutParams = params


        findViewById<View>(R.id.navbar_layout).findViewById<TextView>(R.id.navbar_greeting).text = if (MemoryStorage.user?.firstName != null && MemoryStorage.user != null) {
            "${AppUtils.getGreetingsForLoggedinUser(
                this
            ).capitalizeEveryWord()}, ${MemoryStorage.user?.firstName}"
        } else {
            AppUtils.getGreetingsForNewUser(this)
        }

        fun handleNavOptionClick(navText: String) {
            // Locks the drawer closed before any option is handled. A label that matches no branch
            // still leaves the drawer locked.
            findViewById<DrawerLayout>(R.id.main_drawerlayout).setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            // Options are matched by their displayed text, so the entries in the navbar string
            // arrays must equal these string resources exactly in every locale.
            when (navText) {
                getString(R.string.navbar_login) -> {
                    navigate(
                        R.id.loginSignupDialogFragment,
                        LoginSignupDialogFragment.getBundle()
                    )
                }
                getString(R.string.navbar_logout) -> {
                    logout()
                }
                getString(R.string.navbar_saved_addresses) -> {
                    navigate(
                        R.id.savedAddressesDialogFragment,
                        SavedAddressesDialogFragment.getBundle(
                            MemoryStorage.user?.id ?: "",
                            MemoryStorage.user?.delivery?.addresses
                        )
                    )
                }
                getString(R.string.navbar_payment) -> {
                    navigate(
                        R.id.paymentMethodDialogFragment,
                        PaymentMethodDialogFragment.getBundle(
                            MemoryStorage.user?.id ?: "",
                            MemoryStorage.user?.billing?.cards
                        )
                    )
                }
                getString(R.string.order_history) -> {
                    navigate(
                        R.id.orderHistoryFragment,
                        OrderHistoryFragment.getBundle("Side menu")
                    )
                }
                getString(R.string.navbar_accountsettings) -> {
                    navigate(
                        R.id.accountSettingsDialogFragment,
                        AccountSettingsDialogFragment.getBundle()
                    )
                }
            }
        }

        drawerAdapter =
            NonPaginatedAdapterRecylerview<String>(this, object : AdapterClickListener {
                override fun onClick(view: View, position: Int) {
                    // A position with no item returns without locking the drawer or navigating.
                    val navText = drawerAdapter.getItem(position) ?: return
                    handleNavOptionClick(navText)
                }
            }, NavBarViewHolder::class)

        findViewById<View>(R.id.navbar_layout).findViewById<RecyclerView>(R.id.navbar_list).layoutManager =
            LinearLayoutManager(this)
        findViewById<View>(R.id.navbar_layout).findViewById<RecyclerView>(R.id.navbar_list).adapter = drawerAdapter
        // Starts with the new-user options. The updateDrawer call at the end then replaces both
        // this list and the greeting according to the current user.
        drawerAdapter.updateList(
            resources.getStringArray(R.array.navbar_options_newuser).toList()
        )


        // The legal link sits outside the list, so it locks the drawer and navigates on its own.
        findViewById<View>(R.id.navbar_layout).findViewById<TextView>(R.id.navbar_legal).setOnSafeClickListener {
            findViewById<DrawerLayout>(R.id.main_drawerlayout).setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            navigate(R.id.legalDialogFragment, LegalDialogFragment.getBundle())
        }

        findViewById<TextView>(R.id.navbar_version).text = "V3.9.0"

        // updateDrawer handles both new and logged in users
        updateDrawer()
    }

    /**
     * Signs out of the view model session and the Facebook login. It then drops the API cookies
     * and stored credentials, and finally resets in-memory user state and the drawer.
     */
    private fun logout() {
        customerViewModel.logout()
        LoginManager.getInstance().logOut()
        // Clears the cookies kept for the API session
        API.cookieManager.removeAllCookies()
        SecureStorage(this).removeCredentials()
        clearUserInfo()
    }

    private fun clearUserInfo() {
        // postValue clears the server response asynchronously, so observers see null on a later
        // main-thread pass, not during this call.
        customerViewModel.serverResponse.postValue(null)
        // MemoryStorage is cleared before the pager fragments refresh, so they read the logged-out
        // state.
        MemoryStorage.logout()

        updateViewPagerFragments()

        findViewById<View>(R.id.navbar_layout).findViewById<TextView>(R.id.navbar_greeting).text =
            AppUtils.getGreetingsForNewUser(this).capitalizeEveryWord()
        // The drawer is reset directly to the new-user options, without waiting for a user
        // emission to reach updateDrawer.
        drawerAdapter.updateList(
            resources.getStringArray(R.array.navbar_options_newuser).toList()
        )
    }

    private fun updateDrawer() {

        // A non-null firstName is the only test for being logged in. For example, a user with a
        // null firstName gets the capitalised new-user greeting and the new-user options.
        findViewById<View>(R.id.navbar_layout).findViewById<TextView>(R.id.navbar_greeting).text = (if (MemoryStorage.user?.firstName != null) {
            val name = MemoryStorage.user?.firstName
            "${AppUtils.getGreetingsForLoggedinUser(this).capitalizeEveryWord()}, $name"
        } else {
            AppUtils.getGreetingsForNewUser(this).capitalizeEveryWord()
        })

        // The option array follows the same firstName test as the greeting, so the greeting and
        // the menu always agree.
        drawerAdapter.updateList(
            resources.getStringArray(
                if (MemoryStorage.user?.firstName != null) {
                    R.array.navbar_options_loggedin
                } else {
                    R.array.navbar_options_newuser
                }
            ).toList()
        )
    }

    private fun handleNewIntentExtras() {
    }

    private fun setupViewPager() {
        // Each call creates a fresh pager fragment and makes it the page switcher as well.
        mainViewPagerFragment = MainViewPagerFragment.newInstance()
        pageSwitcher = mainViewPagerFragment

        // replace swaps whatever is in fragment_container, and disallowAddToBackStack keeps back
        // presses from removing the pager. commit is asynchronous, so the fragment is not attached
        // when this method returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, mainViewPagerFragment)
            .disallowAddToBackStack()
            .commit()
    }
}
