/*
 * Shows one restaurant's details in a full-screen screen: a sliding panel holds the title,
 * address, distance and tabbed hours, and a MapView fills the space behind it. The restaurant
 * arrives as a Serializable in the arguments bundle that getBundle builds. Most view setup waits
 * 240 ms after onViewCreated; that delayed block fills the panel, wires the back button and
 * creates the MapView. isMapViewReady gates every lifecycle call forwarded to the MapView, so it
 * gets onStart, onResume and the rest only after its onCreate. Once the map is ready, further work
 * moves to background tasks.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import com.garrero.R
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Fulfilment
import com.zalrofen.models.Restaurant
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.utils.MapMarkerFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.tabs.TabLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult

class RestaurantInfoFragment : BaseFragment(), OnMapReadyCallback {

    companion object {
        /**
         * getBundle stores the restaurant under this key and retrieveRestaurant reads it back, so
         * both must use the same key.
         */
        const val restaurantKey = "restaurantKey"
        fun getBundle(restaurant: Restaurant): Bundle {
            return bundleOf(restaurantKey to restaurant)
        }
    }
    override var screenName: String = "Restaurant Detail"
    override var statusBarColor: Int? = SC_LIGHT
    override var isFullScreen: Boolean = true

    /**
     * Becomes true only after the delayed block has called MapView.onCreate, and onDestroyView
     * resets it. While it is false, the lifecycle overrides drop their MapView calls.
     */
    internal var isMapViewReady = false

    /**
     * Stays null until onMapReady sets it, so onDestroy clears it through a safe call.
     */
    internal var map: GoogleMap? = null
    internal var markerFactory = MapMarkerFactory()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_restaurant_info, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapsInitializer.initialize(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored status bar height becomes the back button's top padding, which keeps the
        // button below the status bar in this full-screen layout.
        val statusBarHeight = SpStorage.getIntKey(requireContext(), "statusH")

        requireView().findViewById<ImageView>(R.id.restaurantinfo_back).setPadding(view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom)

        // A clickable root consumes taps on empty areas, so they do not reach views underneath
        // this fragment.
        view.isClickable = true
        // sliding panel setup
        setupSlidingLayout()

        // This block runs 240 ms later on handler. By then the fragment may already be started or
        // resumed, which is why the end of the block replays onStart and onResume.
        handler.postDelayed({
            val restaurant = retrieveRestaurant()
            // A missing argument or one of another type gives null. The panel text and hours then
            // stay empty, but the back button and map are still set up.
            if (restaurant != null) {
                updateRestaurantInfo(restaurant)
                updateRestaurantHours(restaurant)
            }
            setupInteractions()
            // Registers this fragment so that onMapReady receives the map.
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.getMapAsync(this)
            // Restores the MapView state that onSaveInstanceState nested under "mapViewSaveState".
            // On first creation this is null.
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onCreate(savedInstanceState?.getBundle("mapViewSaveState"))
            isMapViewReady = true
            // onStart and onResume may have run before the map view was ready
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onStart()
            if (isResumed) requireView().findViewById<MapView>(R.id.restaurantinfo_mapview)?.onResume()
        }, 240L)
    }

    /**
     * Each forwarding override calls the MapView only when isMapViewReady is true. Calls dropped
     * before the delayed block runs are replayed from inside it.
     */
    override fun onResume() {
        if (isMapViewReady) {
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview).onResume()
        }
        super.onResume()
    }

    override fun onStart() {
        if (isMapViewReady) {
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview).onStart()
        }
        super.onStart()
    }

    override fun onStop() {
        if (isMapViewReady) {
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview).onStop()
        }
        super.onStop()
    }

    override fun onPause() {
        if (isMapViewReady) {
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview).onPause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Copies the outgoing bundle into a separate one for the MapView to write into, then nests
        // it under the key read back in onViewCreated. view?. allows for the view already being
        // gone.
        var mapViewSaveState = Bundle(savedInstanceState)
        view?.findViewById<MapView>(R.id.restaurantinfo_mapview)?.onSaveInstanceState(mapViewSaveState)
        savedInstanceState.putBundle("mapViewSaveState", mapViewSaveState)

        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onLowMemory() {
        if (isMapViewReady) {
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview).onLowMemory()
        }
        super.onLowMemory()
    }

    override fun onDestroyView() {
        if (isMapViewReady) {
            // Cleared before destroying the MapView, so a later onLowMemory or other forwarded
            // call skips the destroyed view.
            isMapViewReady = false
            requireView().findViewById<MapView>(R.id.restaurantinfo_mapview).onDestroy()
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases the marker factory and clears any markers or shapes on the map when the
        // fragment itself is destroyed.
        markerFactory.recycle()
        map?.clear()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.let { map ->
            this.map = map

            // Either location permission enables the my-location layer. Fine location is checked
            // only when coarse is denied, and the built-in my-location button stays hidden.
            var hasLocationPermission = context?.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED
            if (!hasLocationPermission) {
                hasLocationPermission = context?.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
            }
            if (hasLocationPermission) {
                map.isMyLocationEnabled = true
                map.uiSettings?.isMyLocationButtonEnabled = false
            }
        }

        // This background task starts even when googleMap is null.
        doAsync(task = RestaurantInfoFragmentOnMapReadyClosure2(this))
    }

    internal fun retrieveRestaurant(): Restaurant? {
        // The safe cast turns a missing bundle, a missing key or a value of another type into
        // null.
        return arguments?.getSerializable(restaurantKey) as? Restaurant
    }

    private fun setupSlidingLayout() {
        // The collapsed panel is 37% and the drag view 60% of the full display height. For
        // example, a 2000 px display gives 740 px and 1200 px.
        requireView().findViewById<SlidingUpPanelLayout>(R.id.restaurantinfo_slidingpanel).panelHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.37).toInt()
        requireView().findViewById<ConstraintLayout>(R.id.restaurantinfo_dragview).layoutParams.height = (Resources.getSystem().displayMetrics.heightPixels * 0.6).toInt()

        requireView().findViewById<SlidingUpPanelLayout>(R.id.restaurantinfo_slidingpanel).setScrollableViewHelper(RestaurantInfoFragmentSetupSlidingLayoutClosure())
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.restaurantinfo_back)?.setOnSafeClickListener {
            navController?.popBackStack()
        }
    }

    private fun updateRestaurantInfo(restaurant: Restaurant) {
        requireView().findViewById<TextView>(R.id.restaurantinfo_title).text = restaurant.localeName
        val company = MemoryStorage.company
        // A delivery-only company hides the address and distance and skips the background distance
        // task. A null company counts as not delivery-only.
        if (company != null && company.isDeliveryOnly) {
            requireView().findViewById<TextView>(R.id.restaurantinfo_body).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.restaurantinfo_distance).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.restaurantinfo_body).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.restaurantinfo_distance).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.restaurantinfo_body).text = restaurant.address.restaurantDetailAddress

            doAsync(task = RestaurantInfoFragmentUpdateRestaurantInfoClosure(this, restaurant))
        }
    }

    private fun updateRestaurantHours(restaurant: Restaurant) {
        setupViewPager(restaurant.fulfillment)
    }

    private fun setupViewPager(fulfilment: Fulfilment?) {
        val tabLayout = requireView().findViewById<TabLayout>(R.id.restaurantinfo_tablayout)

        // Each LinearLayout child of the tab strip gets a 1×1 divider in divider_color_2 between
        // its children, with 10 px divider padding.
        tabLayout.children.forEach { view ->
            if (view is LinearLayout) {
                view.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                val drawable = GradientDrawable()
                drawable.setColor(resources.getColor(R.color.divider_color_2, null))
                drawable.setSize(1, 1)
                view.dividerPadding = 10
                view.dividerDrawable = drawable
            }
        }

        // A null fulfilment returns here, after the dividers are styled but before the background
        // task starts.
        doAsyncResult(task = RestaurantInfoFragmentSetupViewPagerClosure2(this, fulfilment ?: return))
    }
}
