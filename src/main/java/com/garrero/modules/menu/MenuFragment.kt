/*
 * Shows the selected restaurant's menu as one list of item rows under sticky category headers, as
 * a page of MainViewPagerFragment, and leads on to item details, a category picker and checkout.
 * Restaurant and cart changes from MemoryStorageViewModel call updateMenu, which asks
 * RestaurantViewModel for the menu at the cart's cnWhen time. The menu LiveData then rebuilds the
 * adapter and publishes whether a menu exists on MemoryStorage.menuAvailabilityObservable.
 * MemoryStorage.selectedRestaurant and MemoryStorage.shoppingCart are the shared state read
 * throughout. setupMenuList must run before setupViewModel and the first updateMenu, because both
 * use the lateinit adapter and headerItemDecoration.
 */
package com.garrero.modules.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.mainViewPager.MainViewPagerFragment
import com.garrero.modules.menu.category.MenuCategoryDialogFragment
import com.garrero.modules.menu.item.MenuItemDetailDialogFragment
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.MemoryStorageViewModel
import com.garrero.viewModels.OrderViewModel
import com.garrero.viewModels.RestaurantViewModel
import com.zalrofen.models.HeaderData
import com.zalrofen.models.MenuCategory
import com.zalrofen.models.MenuItemUI
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.adapters.AdapterWithHeaderClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterWithStickyHeaderRecylerview
import com.zalrofen.services.ui.itemDecorations.HeaderItemDecoration
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.SideTextButton
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

/**
 * Sits as a page inside MainViewPagerFragment; the back button and every empty-menu or failed-load
 * path call that parent's showHomePage.
 */
class MenuFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments; all data comes from MemoryStorage and the activity-scoped view
         * models.
         */
        fun newInstance(): MenuFragment {
            return MenuFragment()
        }
    }

    override var screenName = "Menu"
    override var statusBarColor: Int? = SC_LIGHT
    override var isViewPager = true

    private var disposable = CompositeDisposable()
    /**
     * With NewInstanceFactory the view models are built through their no-argument constructors,
     * and the activity-scoped provider shares them with other fragments of the same activity.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var restaurantViewModel: RestaurantViewModel
    private lateinit var smoothScroller: LinearSmoothScroller
    private lateinit var headerItemDecoration: HeaderItemDecoration
    private lateinit var adapter: NonPaginatedAdapterWithStickyHeaderRecylerview<MenuItemUI>

    /**
     * Screen views are logged by hand in setMenuVisibility, each time this pager page becomes
     * visible.
     */
    override var autoTrackViewScreenAnalytics: Boolean = false

    /**
     * The cnWhen value the menu was last requested for; the cart observer compares against it so a
     * cart change refetches the menu only when its time differs.
     */
    private var currentMenuTime: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backPressCallback?.isEnabled = false
        // The status bar height stored under "statusH" becomes the back button's top padding so it
        // sits below the status bar; the other three paddings are copied from the root view, not
        // from the button.
        val statusbarHeight = SpStorage.getIntKey(requireContext(), "statusH")
        requireView().findViewById<TextView>(R.id.menu_back).setPadding(
            view.paddingLeft, statusbarHeight, view.paddingRight, view.paddingBottom
        )

        // A clickable root consumes touches that no child handles, so they do not reach views
        // behind this page.
        view.isClickable = true

        // This order matters: the observers in setupViewModel and updateMenu use adapter and
        // headerItemDecoration, which throw if read before setupMenuList assigns them.
        setupMenuList()
        setupViewModel()
        setupInteractions()

        // Loads the menu at once when a restaurant is already selected, without waiting for a
        // storage emission.
        MemoryStorage.selectedRestaurant?.let {
            updateMenu(it)
        }
    }

    /**
     * Called as the view pager shows or hides this page; the screen is logged to both analytics
     * services only on becoming visible.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            Analytics.viewScreen(screenName, parentName)
            EmbraceUtils.viewScreen(screenName)
        }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Reads data[1] as a category id, scans adapter.list for the HeaderData whose MenuCategory has
     * that id and smooth-scrolls to it. For list [Header(Starters), item, item, Header(Mains),
     * ...] and the Mains id, position becomes 3. If no header matches, position stays 0 and the
     * list scrolls to its first row.
     */
    override fun updateParentFragmentWithSuccess(vararg data: Any?) {
        if (data.getOrNull(1) is String) {
            var position: Int = 0
            for (i in 0 until adapter.list.size) {
                val header = adapter.list[i]
                if (header is HeaderData) {
                    if ((header.data as? MenuCategory)?.id == data.getOrNull(1) as? String) {
                        position = i
                        break
                    }
                }
            }

            // smoothScroller snaps to start, so the chosen header lands at the top of the list.
            smoothScroller.targetPosition = position
            requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager?.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * Refreshes the review-order button from the current cart; a null cart hides it.
     */
    override fun updateViewPagerFragments() {
        val shoppingCart = MemoryStorage.shoppingCart
        if (shoppingCart != null) {
            updateReviewOrderButton(shoppingCart)
        } else {
            updateReviewOrderButton(null)
        }
    }

    private fun setupInteractions() {
        requireView().findViewById<TextView>(R.id.menu_back)?.setOnSafeClickListener {
            (parentFragment as? MainViewPagerFragment)?.showHomePage()
        }

        // Decides whether the parent may take over touch gestures, depending on the list's scroll state
        requireView().findViewById<RecyclerView>(R.id.menu_list)
            .addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Y of the previous event seen by onInterceptTouchEvent, used to tell an upward drag
            // from a downward one.
            var lastY: Float = 0f

            // Keeps the parent from taking the gesture while the first fully visible row is not
            // flush with the list's top edge, and releases it once it is.
            override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
                val pos = (requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                val child = (requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager as LinearLayoutManager).findViewByPosition(pos)

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A top other than 0 means the list is not resting at its top edge, so the
                        // list keeps the gesture.
                        if (child!!.top != 0) {
                            rv.parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            rv.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (child!!.top != 0) {
                            rv.parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            rv.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    else -> {
                        rv.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }

            // Decides per event whether the parent may intercept; it always returns false, so the
            // RecyclerView still handles its own scrolling.
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                val pos = (requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Finger moving up (y falling) scrolls toward later rows, so the list
                        // keeps control.
                        if (lastY > event.y) {
                            rv.parent.requestDisallowInterceptTouchEvent(true)
                        } else if (lastY <= event.y) {
                            // On a downward drag the parent gets the gesture only when row 0 is
                            // fully visible. For example, lastY 300, event.y 320 and pos 0 lets
                            // the parent intercept.
                            if (pos == 0) {
                                rv.parent.requestDisallowInterceptTouchEvent(false)
                            } else {
                                rv.parent.requestDisallowInterceptTouchEvent(true)
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    else -> {
                        rv.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                // Updated after every event, including ACTION_DOWN, so the first move is measured
                // from the touch-down point.
                lastY = event.y
                return false
            }

            // Passes disallow requests from the list's children on to the list's parent.
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                requireView().findViewById<RecyclerView>(R.id.menu_list)
                    .parent.requestDisallowInterceptTouchEvent(disallowIntercept)
            }
            })

        // Opens checkout with the current cart; nothing happens without a cart.
        requireView().findViewById<SideTextButton>(R.id.menu_revieworder)?.setOnSafeClickListener {
            MemoryStorage.shoppingCart?.let { shoppingCart ->
                if (shoppingCart.isReorder) {
                    // Tag each reordered item with the first menu category that contains it
                    restaurantViewModel.menu.value?.let {  menu ->
                        shoppingCart.items?.forEach { item ->
                            var category: MenuCategory? = null
                            // return@forEach only skips to the next category, so every category is
                            // still scanned; the category == null check keeps the first match. An
                            // item listed under Popular and then Mains is tagged Popular.
                            menu.menuCategories.forEach { menuCategory ->
                                var found = false
                                menuCategory.items.forEach {  menuItem ->

                                    if (menuItem.id == item.id) {
                                        found = true
                                    }
                                }

                                if (found && category == null) {
                                    category = menuCategory
                                    return@forEach
                                }
                            }

                            category?.let {
                                // The pair is (category id, item id), and a null id becomes "".
                                item.menuItemInfo = Pair(it.id ?: "", item.id ?: "")
                            }
                        }
                    }
                }

                // Checkout also needs a selected restaurant; without one the tap does nothing. The
                // cart's isReorder flag is passed on.
                MemoryStorage.selectedRestaurant?.let {
                    navigate(
                        R.id.checkoutFragment,
                        CheckoutFragment.getBundle(
                            it, shoppingCart, shoppingCart.isReorder
                        )
                    )
                }
            }
        }
    }

    /**
     * Empties the list, then, if the cart has a cnWhen time, records it and requests the menu for
     * that time; the result arrives through the restaurantViewModel.menu observer. With no cart or
     * no time it sends the user to the home page, turns off swiping and publishes that no menu is
     * available.
     */
    private fun updateMenu(restaurant: Restaurant) {
        adapter.list.clear()
        adapter.notifyDataSetChanged()

        val shoppingCart = MemoryStorage.shoppingCart
        if (shoppingCart != null) {
            if (shoppingCart.cnWhen != null) {
                currentMenuTime = shoppingCart.cnWhen
                restaurantViewModel.getMenu(
                    restaurant.id ?: "", shoppingCart.cnWhen!!
                )
                return
            }
        }

        (parentFragment as? MainViewPagerFragment)?.let {
            it.showHomePage()
            it.setViewPagerUserInput(false)
        }

        MemoryStorage.menuAvailabilityObservable.onNext(false)
    }

    /**
     * Creates the scroller, the three click listeners, the adapter and the sticky-header
     * decoration, and attaches them to the list.
     */
    private fun setupMenuList() {
        smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }

        // Shows the restaurant's menu disclaimer in a modal; nothing happens if the restaurant or
        // its disclaimer is null.
        val disclaimerListener = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                MemoryStorage.selectedRestaurant?.let {
                    it.displayProperties?.menuDisclaimer?.let {
                        ModalUtils.displayMenuDisclaimer(
                            requireContext(), getString(R.string.menu_disclaimer), it
                        )
                    }
                }
            }
        }

        val headerListener = object : AdapterWithHeaderClickListener {

            // Only logs; a tap on a header scrolled inline in the list does nothing else.
            override fun onHeaderClick(v: View, position: Int) {
                Timber.e("Unfocused header clicked")
            }

            // A tap on the sticky header opens the category dialog with menuCategories, the
            // unsorted list, not the sortedMenuCategories used to build rows.
            override fun onFocusedHeaderClick(v: View, position: Int) {
                restaurantViewModel.menu.value?.let {
                    it.menuCategories?.let { menuCategories ->
                        navigate(
                            R.id.menuCategoryDialogFragment,
                            MenuCategoryDialogFragment.getBundle(menuCategories)
                        )
                    }
                }
            }
        }

        val itemListener = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                MemoryStorage.selectedRestaurant?.let { restaurant ->
                    (adapter.list[position] as? MenuItemUI)?.let {
                        navigate(R.id.menuItemDetailDialogFragment, MenuItemDetailDialogFragment.getBundle(
                            restaurant, it
                        ))
                    }
                }
            }
        }

        adapter = NonPaginatedAdapterWithStickyHeaderRecylerview(
            requireContext(), MenuItemHeaderViewHolder::class,
            MenuItemViewHolder::class, itemListener, headerListener
        )
        adapter.disclaimerListener = disclaimerListener
        requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.menu_list).adapter = adapter

        // The decoration gets the adapter, the divider drawable and the menu_magicalframe view for
        // drawing the pinned header.
        headerItemDecoration = HeaderItemDecoration(
            requireContext(),
            adapter,
            resources.getDrawable(R.drawable.s_divider_rectangle, null),
            requireView().findViewById(R.id.menu_magicalframe)
        )
        requireView().findViewById<RecyclerView>(R.id.menu_list)
            .addItemDecoration(headerItemDecoration)
    }

    private fun setupViewModel() {
        // Scoped to the activity, so these are the same view model instances other screens of the
        // activity use.
        viewModelProvider = ViewModelProvider(requireActivity(), viewModelFactory)
        restaurantViewModel = viewModelProvider.get(RestaurantViewModel::class.java)
        val orderViewModel = viewModelProvider.get(OrderViewModel::class.java)
        val memoryStorageViewModel =
            viewModelProvider.get(MemoryStorageViewModel::class.java)
        // Every restaurant emission restarts the load through updateMenu.
        memoryStorageViewModel.restaurantStorage.observe(viewLifecycleOwner, Observer {
            updateMenu(it)
        })

        // The storage feed is started only after the observer above is attached.
        memoryStorageViewModel.initiateRestaurantMemoryStorageObservable()

        memoryStorageViewModel.shoppingCartsChangeStorage.observe(viewLifecycleOwner, Observer {
            // When the cart change flag is true the button always refreshes, but the menu is
            // refetched only if the cart's cnWhen differs from currentMenuTime.
            if (it == true) {
                updateReviewOrderButton(MemoryStorage.shoppingCart)
                if (MemoryStorage.shoppingCart?.cnWhen != currentMenuTime) {
                    MemoryStorage.selectedRestaurant?.let {
                        updateMenu(it)
                    }
                }
            }
        })

        memoryStorageViewModel.initiateShoppingCartMemoryStorageObservable()

        // Rebuilds the list on each menu result: disclaimer first when non-empty, then one header
        // plus its items per category, skipping empty ones. Categories A (3 items), B (0) and C
        // (2) give two sections.
        restaurantViewModel.menu.observe(viewLifecycleOwner, Observer {
            adapter.clearAll()
            headerItemDecoration.invalidate()

            MemoryStorage.selectedRestaurant?.let { restaurant ->
                adapter.list.clear()
                // hasDisclaimer tells the decoration whether a disclaimer row is present.
                if (restaurant.displayProperties.menuDisclaimer.isNotEmpty()) {
                    headerItemDecoration.hasDisclaimer = true
                    adapter.disclaimerHolderClass = MenuItemDisclaimerViewHolder::class
                    adapter.addDisclaimer(restaurant.displayProperties.menuDisclaimer)
                } else {
                    headerItemDecoration.hasDisclaimer = false
                }
            }

            it.sortedMenuCategories?.forEach { category ->
                if (category.menuItemUIs.isNotEmpty()) {
                    adapter.addToList(
                        category.menuItemUIs, HeaderData(category)
                    )
                }
            }

            adapter.notifyDataSetChanged()

            // No rows at all is treated like a missing menu: home page, swiping off and
            // availability false.
            if (adapter.itemCount <= 0) {
                (parentFragment as? MainViewPagerFragment)?.let { fragment ->
                    fragment.showHomePage()
                    fragment.setViewPagerUserInput(false)
                }

                MemoryStorage.menuAvailabilityObservable.onNext(false)
            } else {
                MemoryStorage.menuAvailabilityObservable.onNext(true)
            }
        })

        // Only failed responses of type 4 are handled; they clear the list and take the same path
        // as an empty menu.
        restaurantViewModel.serverResponse.observe(viewLifecycleOwner, Observer {
            if (!it.isSuccessful!!) {
                when (it.type) {
                    4 -> {
                        headerItemDecoration.invalidate()
                        adapter.clearAll()

                        (parentFragment as? MainViewPagerFragment)?.let { fragment ->
                            fragment.showHomePage()
                            fragment.setViewPagerUserInput(false)
                        }

                        MemoryStorage.menuAvailabilityObservable.onNext(false)
                    }
                }
            }
        })
    }

    /**
     * Hides the button when there is no cart or it has no items; otherwise shows the sum of item
     * quantities, where a null quantity counts as 0. Quantities 2, null and 1 give "3 Items"; a
     * single 1 gives "1 Item"; all-null quantities give "0 Items".
     */
    private fun updateReviewOrderButton(shoppingCart: ShoppingCart?) {
        if (shoppingCart != null) {
            if (shoppingCart.items.isNullOrEmpty()) {
                requireView().findViewById<SideTextButton>(R.id.menu_revieworder)?.visibility = View.GONE
                requireView().findViewById<SideTextButton>(R.id.menu_revieworder).setRightText("")
            } else {
                requireView().findViewById<SideTextButton>(R.id.menu_revieworder)?.visibility = View.VISIBLE

                var numOfItems = 0
                shoppingCart.items!!.forEach { item ->
                    item.quantity?.let {
                        numOfItems += it
                    }
                }

                requireView().findViewById<SideTextButton>(R.id.menu_revieworder).setRightText(
                    if (numOfItems == 1) "1 Item" else "${numOfItems} Items"
                )
            }
        } else {
            requireView().findViewById<SideTextButton>(R.id.menu_revieworder)?.visibility = View.GONE
            requireView().findViewById<SideTextButton>(R.id.menu_revieworder)?.setRightText("")
        }
    }

}
