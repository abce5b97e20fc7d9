/*
 * Shows a map and a sliding list of the company's restaurant locations so the user can pick one.
 * After a short delay the view wires up the list adapter and starts the MapView. When the map is
 * ready it draws either markers or delivery zones, depending on whether the company is
 * delivery-only, and fills the list once location permission has been checked. Map objects are
 * tied to restaurants by a tag holding the restaurant id, which is how taps on markers, circles
 * and polygons find the matching list item. The list order is written back to
 * MemoryStorage.company.locations, so the next reorder starts from it.
 */
package com.garrero.modules.locationPicker

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Restaurant
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.extensions.convertToDp
import com.zalrofen.services.extensions.getLatLngBounds
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.utils.LocationProvider
import com.zalrofen.services.utils.MapMarkerFactory
import com.zalrofen.services.utils.RestaurantUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_location_picker.*
import org.jetbrains.anko.doAsync
import timber.log.Timber

class LocationPickerFragment : BaseFragment(), OnMapReadyCallback {

    override var screenName = "Location Picker"
    override var statusBarColor: Int? = SC_LIGHT

    /**
     * Set true only after the delayed block has called MapView.onCreate, so earlier lifecycle
     * calls are not forwarded to an uncreated MapView. Whichever of onDestroyView or onDestroy
     * runs first clears it, so MapView.onDestroy is forwarded at most once.
     */
    internal var isMapViewReady = false
    /**
     * The marker currently drawn with the selected icon. showMarker resets it to the default icon
     * before highlighting another, and it is dropped whenever the map is cleared, because its
     * marker no longer exists then.
     */
    private var lastSelectedMarker: Marker? = null
    /**
     * The marker for a searched address that is not the device location, tagged "searchedMarker".
     * The marker click listener ignores it, so tapping it never selects a restaurant.
     */
    internal var searchedLocationMarker: Marker? = null
    /**
     * Milliseconds that onViewCreated waits before building the list and starting the MapView.
     */
    private val animationDelay: Long = 350
    private var disposable = CompositeDisposable()
    /**
     * Supplies the round marker icons; it is recycled in onDestroy.
     */
    private val markerFactory = MapMarkerFactory()

    /**
     * Assigned in setupRestaurantLocations, which runs in the delayed block before getMapAsync, so
     * every map callback that reads adapter.list finds it initialized.
     */
    internal lateinit var adapter: NonPaginatedAdapterRecylerview<Restaurant>
    internal var builder: LatLngBounds.Builder? = null
    /**
     * Null until onMapReady, and every map operation goes through ?., so calls made before then do
     * nothing.
     */
    internal var map: GoogleMap? = null

    /**
     * Markers built by generateMarkersList, one per valid location, each tagged with its
     * restaurant id so it can be looked up from a Restaurant.
     */
    internal var markersList: ArrayList<Marker> = ArrayList()
    /**
     * Expected to hold Polygon or Circle entries; the zone lookups match those two types by tag
     * and skip anything else.
     */
    internal var deliveryZonesList: ArrayList<Any> = ArrayList()

    companion object {

        /**
         * Use this bundle to create a forced choice model (A user cannot press back and must choose a restaurant)
         * @param [forcedChoice] Whether or not the fragment can be closed without choosing a location
         * @return Bundle object needed to initialize the fragment.
         */
        fun getBundle(forcedChoice: Boolean = false, parentName: String? = null): Bundle {
            // "modelKey" is the flag read back by retrieveIsChoiceForced. For example,
            // getBundle(true) yields {modelKey=true}, and the parent name is added only when it is
            // non-null.
            return bundleOf("modelKey" to forcedChoice).apply {
                parentName?.let {
                    putSerializable(BaseFragment.parentNameKey, it)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location_picker, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initializes the Maps SDK before any factory such as CameraUpdateFactory is used.
        MapsInitializer.initialize(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Panel height and close button are set up at once; the list, listeners and MapView wait
        // for the delayed block below.
        setupSlidingLayout()
        setupView()

        // Order matters: setupRestaurantLocations creates the adapter before getMapAsync is
        // requested. MapView.onCreate restores the bundle that onSaveInstanceState stored under
        // "mapViewSaveState".
        handler.postDelayed({
            setupInteractions()
            setupRestaurantLocations()

            locationpicker_mapview?.apply {
                getMapAsync(this@LocationPickerFragment)
            }

            locationpicker_mapview?.apply {
                onCreate(savedInstanceState?.getBundle("mapViewSaveState"))
            }
            // Raised only now, so earlier onStart/onResume calls skipped the MapView; onMapReady
            // catches up by calling them itself.
            isMapViewReady = true
        }, animationDelay)
    }

    /**
     * Ignores the passed data. It collapses the list panel and re-sorts against whatever search or
     * current location MemoryStorage now holds.
     */
    override fun updateParentFragmentWithSuccess(vararg data: Any?) {
        locationpicker_sliding_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

        updateAndSortRestaurantList()
    }

    override fun onResume() {
        // Forwarded only once the MapView exists; the same guard is used for every lifecycle call
        // below.
        if (isMapViewReady) {
            locationpicker_mapview.onResume()
        }
        super.onResume()
    }

    override fun onStart() {
        if (isMapViewReady) {
            locationpicker_mapview.onStart()
        }
        super.onStart()
    }

    override fun onStop() {
        if (isMapViewReady) {
            locationpicker_mapview.onStop()
        }
        super.onStop()
    }

    override fun onPause() {
        if (isMapViewReady) {
            locationpicker_mapview.onPause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The MapView writes into its own copy of the outgoing state, which is nested under
        // "mapViewSaveState" and read back in the delayed onCreate.
        val mapViewSaveState = Bundle(savedInstanceState)
        locationpicker_mapview?.onSaveInstanceState(mapViewSaveState)
        savedInstanceState.putBundle("mapViewSaveState", mapViewSaveState)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onLowMemory() {
        if (isMapViewReady) {
            locationpicker_mapview.onLowMemory()
        }
        super.onLowMemory()
    }

    override fun onDestroyView() {
        if (isMapViewReady) {
            // Cleared before destroying, so the guarded call in onDestroy is skipped afterwards.
            isMapViewReady = false
            locationpicker_mapview.onDestroy()
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposable.clear()
        markerFactory.recycle()

        // Clearing the map removes every marker, so the selected-marker reference is dropped along
        // with them.
        map?.clear()
        lastSelectedMarker = null

        disposable.clear()
        super.onDestroy()
        if (isMapViewReady) {
            isMapViewReady = false
            locationpicker_mapview?.onDestroy()
        }
    }

    override fun onBackPressed() {
        // A forced choice blocks back with a toast; setupView also hides the close button in that
        // mode.
        if (retrieveIsChoiceForced()) {
            Toast.makeText(requireContext(), "You must select a location first.", Toast.LENGTH_SHORT).show()
            return
        }

        super.onBackPressed()
    }

    /**
     * Starts the camera at zoom 8 on the stored current location if there is one. Everything after
     * this needs a non-null map.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        val currentLocation = MemoryStorage.currentLocation
        if (currentLocation != null && googleMap != null) {
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    currentLocation.latLng,
                    8f
                )
            )
        } else {
            Timber.e("NO LOCATIONSSSS")
        }

        if (googleMap != null) {
            map = googleMap

            // Delivery-only companies get zones instead of point markers.
            if (MemoryStorage.company?.isDeliveryOnly == true) {
                generateDeliveryZoneList()
            } else {
                generateMarkersList()
            }

            context?.apply {
                // Either coarse or fine location permission is enough. Without a context the
                // fragment proceeds as if permission was denied.
                if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    proceedWithGrantedPermission()
                } else {
                    proceedWithDeniedPermission()
                }
            } ?: run {
                proceedWithDeniedPermission()
            }

            // Returning true consumes the click, so the map's default marker behaviour does not
            // run and showMarker controls the camera itself.
            map?.setOnMarkerClickListener { marker ->
                // move marker to top, with updated icon
                if (marker != searchedLocationMarker) {
                    showMarker(marker)

                    // A marker's tag is the restaurant id. The list is sorted only when a current
                    // or searched location exists; otherwise the stored order is kept with this
                    // restaurant moved to the front.
                    val restaurant = adapter.list.firstOrNull { item ->
                        item.id == marker.tag
                    }
                    restaurant?.let {
                        if (MemoryStorage.currentLocation == null && MemoryStorage.selectedSearchLocation == null) {
                            updateRestaurantListWithoutSort(restaurant)
                        } else {
                            updateAndSortRestaurantList(restaurant)
                        }
                    }
                }

                true
            }

            // Same lookup as for markers, with no camera move here. In the sorted path the tapped
            // restaurant ends up at index 0 of the list that gets framed, so it is the one shown.
            map?.setOnCircleClickListener { circle ->
                val restaurant = adapter.list.firstOrNull { item ->
                    item.id == circle.tag
                }
                restaurant?.let {
                    if (MemoryStorage.currentLocation == null && MemoryStorage.selectedSearchLocation == null) {
                        updateRestaurantListWithoutSort(restaurant)
                    } else {
                        updateAndSortRestaurantList(restaurant)
                    }
                }
            }

            map?.setOnPolygonClickListener { polygon ->
                val restaurant = adapter.list.firstOrNull { item ->
                    item.id == polygon.tag
                }
                restaurant?.let {
                    if (MemoryStorage.currentLocation == null && MemoryStorage.selectedSearchLocation == null) {
                        updateRestaurantListWithoutSort(restaurant)
                    } else {
                        updateAndSortRestaurantList(restaurant)
                    }
                }
            }

            // A tap on empty map clears the selection. With no reference location it zooms out to
            // everything and keeps the stored order; otherwise it re-sorts and frames the nearest
            // location.
            map?.setOnMapClickListener {
                if (MemoryStorage.currentLocation == null && MemoryStorage.selectedSearchLocation == null) {
                    if (MemoryStorage.company?.isDeliveryOnly == true) {
                        zoomOutToIncludeAllZones()
                    } else {
                        zoomOutToIncludeAllMarkers()
                    }
                    updateRestaurantListWithoutSort()
                } else {
                    updateAndSortRestaurantList()
                }
            }

            // Catches up on start and resume, which the guarded lifecycle methods skipped before
            // the MapView was created.
            locationpicker_mapview?.onStart()
            locationpicker_mapview?.onResume()
        }
    }

    /**
     * With no stored location it asks LocationProvider for one fix and stores it if that succeeds.
     * Either way, the list is filled only while the view is still attached, since the callback may
     * arrive after the view is gone.
     */
    private fun proceedWithGrantedPermission() {
        if (MemoryStorage.currentLocation != null) {
            if (view != null && requireView().isAttachedToWindow) {
                initiateListAndMarkersOrZones()
            }
        } else {
            LocationProvider.requestSingleUpdate(requireContext()) { success, location ->
                if (success && location != null) {
                    MemoryStorage.currentLocation = SearchLocation(isCurrentLocation = true, latLng = LatLng(location.latitude, location.longitude))
                } else {
                    Timber.e("Could not get current location")
                }
                if (view != null && requireView().isAttachedToWindow) {
                    initiateListAndMarkersOrZones()
                }
            }
        }
        requireActivity().runOnUiThread {
            // The blue location dot is turned on only after permission was confirmed, and the
            // built-in my-location button is hidden.
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
        }
    }

    private fun proceedWithDeniedPermission() {
        initiateListAndMarkersOrZones()
    }

    private fun initiateListAndMarkersOrZones() {
        // Zooms out to show everything only when there is nothing to focus on: no current
        // location, search location or selected restaurant.
        if (MemoryStorage.currentLocation == null && MemoryStorage.selectedSearchLocation == null && MemoryStorage.selectedRestaurant == null) {
            if (MemoryStorage.company?.isDeliveryOnly == true) {
                zoomOutToIncludeAllZones()
            } else {
                zoomOutToIncludeAllMarkers()
            }
        }

        requireActivity().runOnUiThread {
            // Sorting is chosen here by currentLocation alone. The selected restaurant, if any, is
            // pinned to the top in both branches.
            if (MemoryStorage.currentLocation != null) {
                updateAndSortRestaurantList(MemoryStorage.selectedRestaurant)
            } else {
                updateRestaurantListWithoutSort(MemoryStorage.selectedRestaurant)
            }
        }
    }

    private fun retrieveIsChoiceForced(): Boolean {
        // If there are no arguments, the choice is not forced.
        return arguments?.getBoolean("modelKey") ?: false
    }

    /**
     * Pass moveMarker = false when the caller frames the camera itself; otherwise the camera
     * animates to the marker at zoom 15.
     */
    private fun showMarker(
        marker: Marker,
        moveMarker: Boolean = true
    ) {
        if (moveMarker) {
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 15f))
        }
        lastSelectedMarker?.let { lastMarker ->
            lastMarker.setIcon(markerFactory.getRoundMarker(requireContext(), R.drawable.v_marker_default))
            // The previous selection goes back to the default icon at z-index 0, while the new one
            // gets z-index 10 so it draws above the rest.
            lastMarker.zIndex = 0f
        }
        marker.setIcon(markerFactory.getRoundMarker(requireContext(), R.drawable.v_marker_selected))
        marker.zIndex = 10f
        lastSelectedMarker = marker
    }

    private fun setupSlidingLayout() {
        // 28% of the full screen height, taken from the system display metrics rather than this
        // view. For example, a 2000 px tall screen gives a 560 px collapsed panel.
        locationpicker_sliding_layout.panelHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.28).toInt()
    }

    private fun setupView() {
        locationpicker_close.apply {
            if (retrieveIsChoiceForced()) {
                // INVISIBLE rather than GONE keeps the button's layout space while hiding it and
                // disabling clicks.
                visibility = View.INVISIBLE
                isEnabled = false
            } else {
                visibility = View.VISIBLE
                isEnabled = true
            }
        }
    }

    private fun setupInteractions() {
        locationpicker_close?.setOnSafeClickListener {
            // No forced-choice check is needed here, because setupView hides and disables this
            // button in that mode.
            navController?.popBackStack()
        }

        locationpicker_search?.setOnSafeClickListener {
            navigate(R.id.locationSearchDialogFragment)
        }
    }

    private fun generateMarkersList() {
        // Does nothing if the company or the map is null. Otherwise it clears the whole map, then
        // adds one default-icon marker per location with a valid address, tagged with the location
        // id.
        MemoryStorage.company?.locations
            ?.filter { item ->
                item.address.isValidAddress()
            }
            ?.let { filteredLocations ->
                map?.let { googleMap ->
                    googleMap.clear()
                    lastSelectedMarker = null

                    markersList.clear()

                    filteredLocations.forEach { location ->
                        if (location.address.isValidAddress()) {
                            val markerIcon = markerFactory.getRoundMarker(requireContext(), R.drawable.v_marker_default)
                            map?.apply {
                                addMarker(
                                    MarkerOptions()
                                        .position(location.address.latLng!!)
                                        .icon(markerIcon)
                                )?.let { marker ->
                                    marker.tag = location.id
                                    marker.zIndex = 0f
                                    markersList.add(marker)
                                }
                            }
                        }
                    }
                }
            }
    }

    private fun generateDeliveryZoneList() {
        // Hands this fragment to the closure, which doAsync runs off the main thread with no
        // exception handler.
        doAsync(null, LocationPickerFragmentGenerateDeliveryZoneListClosure(this))
    }

    private fun setupRestaurantLocations() {
        // Item clicks are handled by a closure that holds this fragment.
        val itemListener = LocationPickerFragmentSetupRestaurantLocationsItemListenerClosure(this)
        adapter = NonPaginatedAdapterRecylerview(
            requireContext(),
            itemListener,
            RestaurantLocationViewHolder::class
        )

        locationpicker_recyclerview.adapter = adapter
        locationpicker_recyclerview.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.s_divider_rectangle, null))
        locationpicker_recyclerview.addItemDecoration(dividerItemDecoration)
    }

    private fun zoomOutToIncludeAllMarkers() {
        doAsync(null, LocationPickerFragmentZoomOutToIncludeAllMarkersClosure(this))
    }

    private fun zoomOutToIncludeAllZones() {
        doAsync(null, LocationPickerFragmentZoomOutToIncludeAllZonesClosure(this))
    }

    /**
     * Works on a copy of the stored locations. The selected restaurant is removed by equality and
     * reinserted at index 0, so [A, B, C] with C selected becomes [C, A, B].
     */
    private fun updateRestaurantListWithoutSort(selectedRestaurant: Restaurant? = null) {
        MemoryStorage.company?.locations?.let { locations ->
            val list = ArrayList(locations)
            selectedRestaurant?.let {
                list.remove(selectedRestaurant)
                list.add(0, selectedRestaurant)
            }

            // The filtered result only gates the update; the adapter receives the full reordered
            // list.
            MemoryStorage.company
                ?.locations
                ?.filter { item ->
                    item.address.isValidAddress()
                }
                ?.let { _ ->
                    adapter.updateList(list)

                    // Highlights the selected restaurant's marker, if one exists, and moves the
                    // camera to it.
                    selectedRestaurant?.let { tempSelectedRestaurant ->
                        markersList.firstOrNull { marker ->
                            marker.tag == tempSelectedRestaurant.id
                        }?.let { marker ->
                            showMarker(marker)
                        }

                    }

                    MemoryStorage.company?.apply {
                        // Storing the reordered list means the pinned restaurant stays first on
                        // the next call.
                        this.locations = list
                    }

                    // The first fill swaps the loading indicator for the list.
                    if (locationpicker_recyclerview?.isVisible != true) {
                        locationpicker_loading?.apply {
                            visibility = View.GONE
                        }

                        locationpicker_recyclerview?.apply {
                            visibility = View.VISIBLE
                        }
                    }
                }
        }
    }

    private fun updateAndSortRestaurantList(selectedRestaurant: Restaurant? = null) {
        // The search field shows the searched location, else the current one, else an empty
        // string.
        locationpicker_search.text = (MemoryStorage.selectedSearchLocation ?: MemoryStorage.currentLocation)?.firstLine ?: ""

        val sortedList = RestaurantUtils.getSortedRestaurantLocations(
            MemoryStorage.company?.locations,
            MemoryStorage.selectedSearchLocation ?: MemoryStorage.currentLocation
        )

        // sortedList and list are the same object, so after pinning, sortedList.first() below is
        // the selected restaurant when one was passed, and otherwise the nearest location.
        sortedList?.let { list ->
            selectedRestaurant?.let {
                list.remove(selectedRestaurant)
                list.add(0, selectedRestaurant)
            }

            // The list and the views are touched only while the view is attached, because this can
            // run from callbacks.
            if (view != null && requireView().isAttachedToWindow) {
                adapter.updateList(list)
                MemoryStorage.company?.apply {
                    this.locations = list
                }

                if (locationpicker_recyclerview?.isVisible != true) {
                    locationpicker_loading?.apply {
                        visibility = View.GONE
                    }

                    locationpicker_recyclerview?.apply {
                        visibility = View.VISIBLE
                    }
                }

                // The branch is chosen by which reference location exists and whether the company
                // is delivery-only. A searched location wins over the current one.
                if (MemoryStorage.selectedSearchLocation != null && MemoryStorage.company?.isDeliveryOnly == true) {
                    showClosestZoneWithSearchedLocation(sortedList.first())
                } else if (MemoryStorage.selectedSearchLocation != null) {
                    showClosestMarkerWithSearchedLocation(sortedList.first())
                } else if (MemoryStorage.currentLocation != null) {
                    sortedList.firstOrNull()?.let { tempClosestLocation ->
                        if (MemoryStorage.company?.isDeliveryOnly == true) {
                            showClosestZoneWithCurrentLocation(tempClosestLocation)
                        } else {
                            showClosestMarkerWithCurrentLocation(tempClosestLocation)
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights the restaurant's marker without moving the camera, removes any searched-location
     * marker, then frames the user and the restaurant together.
     */
    private fun showClosestMarkerWithCurrentLocation(restaurant: Restaurant) {
        MemoryStorage.currentLocation?.latLng?.let { latLng ->
            markersList.firstOrNull { marker ->
                marker.tag == restaurant.id
            }?.let { marker ->
                showMarker(marker, false)
            }

            searchedLocationMarker?.remove()
            searchedLocationMarker = null

            val boundsBuilder = LatLngBounds.Builder().apply {
                include(latLng)
                include(restaurant.address.latLng)
            }

            val bounds = boundsBuilder.build()

            map?.let { map ->
                val width = locationpicker_mapview.width
                // newLatLngBounds fits the bounds into a box of this size at the map's centre. For
                // a 1200 px tall map the box is 400 px tall, so the pair is framed with room above
                // and below.
                val height = locationpicker_mapview.height / 3
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, convertToDp(40f, requireContext()).toInt()))
            }
        }
    }

    /**
     * The bounds start at the user's location and grow to include the matching zone: every polygon
     * vertex, or the circle's corner points from getLatLngBounds. If no zone matches, only the
     * user's location is framed.
     */
    private fun showClosestZoneWithCurrentLocation(restaurant: Restaurant) {
        MemoryStorage.currentLocation?.latLng?.let { latLng ->
            val boundsBuilder = LatLngBounds.Builder().apply {
                include(latLng)
            }

            deliveryZonesList.firstOrNull { polyOrCircle ->
                if (polyOrCircle is Polygon) {
                    return@firstOrNull polyOrCircle.tag == restaurant.id
                } else if (polyOrCircle is Circle) {
                    return@firstOrNull polyOrCircle.tag == restaurant.id
                }
                return@firstOrNull false
            }?.let { tempPolyOrCircle ->
                if (tempPolyOrCircle is Polygon) {
                    tempPolyOrCircle.points.forEach { coord ->
                        boundsBuilder.include(coord)
                    }
                } else if (tempPolyOrCircle is Circle) {
                    getLatLngBounds(tempPolyOrCircle)?.let { latLngBounds ->
                        boundsBuilder.include(latLngBounds.northeast)
                        boundsBuilder.include(latLngBounds.southwest)
                    }
                }
            }

            val bounds = boundsBuilder.build()

            // Pads the whole map view by 15 px around the bounds.
            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15))
        }
    }

    /**
     * Highlights the restaurant without a camera jump. A search that is the device location needs
     * no extra marker; otherwise one searched marker is created once and then moved on later
     * searches.
     */
    private fun showClosestMarkerWithSearchedLocation(restaurant: Restaurant) {
        val searchedLocation = MemoryStorage.selectedSearchLocation
        searchedLocation?.latLng?.let { latLng ->
            markersList.firstOrNull { marker ->
                marker.tag == restaurant.id
            }?.let { marker ->
                showMarker(marker, false)
            }

            if (searchedLocation?.isCurrentLocation == true) {
                searchedLocationMarker?.remove()
                searchedLocationMarker = null
            } else {
                if (searchedLocationMarker == null) {
                    val icon = markerFactory.getRoundMarker(requireContext(), R.drawable.v_marker_searched)
                    map?.apply {
                        addMarker(
                            MarkerOptions()
                                .position(latLng)
                                .icon(icon)
                        )?.let { marker ->
                            marker.tag = "searchedMarker"
                            // z-index 10 keeps the searched marker level with a selected marker
                            // and above default ones.
                            marker.zIndex = 10f
                            searchedLocationMarker = marker
                        }
                    }
                } else {
                    searchedLocationMarker?.position = latLng
                }
            }

            val boundsBuilder = LatLngBounds.Builder().apply {
                include(latLng)
                include(restaurant.address.latLng)
            }

            val bounds = boundsBuilder.build()

            map?.let { map ->
                val width = locationpicker_mapview.width
                val height = locationpicker_mapview.height / 3
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, convertToDp(40f, requireContext()).toInt()))
            }
        }
    }

    /**
     * Same searched-marker handling as showClosestMarkerWithSearchedLocation, but the camera
     * frames the restaurant's delivery zone instead of its marker.
     */
    private fun showClosestZoneWithSearchedLocation(restaurant: Restaurant) {
        val searchedLocation = MemoryStorage.selectedSearchLocation
        searchedLocation?.latLng?.let { latLng ->
            if (searchedLocation?.isCurrentLocation == true) {
                searchedLocationMarker?.remove()
                searchedLocationMarker = null
            } else {
                if (searchedLocationMarker == null) {
                    val icon = markerFactory.getRoundMarker(requireContext(), R.drawable.v_marker_searched)
                    map?.apply {
                        addMarker(
                            MarkerOptions()
                                .position(latLng)
                                .icon(icon)
                        )?.let { marker ->
                            marker.tag = "searchedMarker"
                            marker.zIndex = 10f
                            searchedLocationMarker = marker
                        }
                    }
                } else {
                    searchedLocationMarker?.position = latLng
                }
            }

            val boundsBuilder = LatLngBounds.Builder().apply {
                include(latLng)
            }

            // Finds the zone whose tag equals the restaurant id; when none matches, only the
            // searched point is framed.
            deliveryZonesList.firstOrNull { polyOrCircle ->
                if (polyOrCircle is Polygon) {
                    return@firstOrNull polyOrCircle.tag == restaurant.id
                } else if (polyOrCircle is Circle) {
                    return@firstOrNull polyOrCircle.tag == restaurant.id
                }
                return@firstOrNull false
            }?.let { tempPolyOrCircle ->
                if (tempPolyOrCircle is Polygon) {
                    tempPolyOrCircle.points.forEach { coord ->
                        boundsBuilder.include(coord)
                    }
                } else if (tempPolyOrCircle is Circle) {
                    getLatLngBounds(tempPolyOrCircle)?.let { latLngBounds ->
                        boundsBuilder.include(latLngBounds.northeast)
                        boundsBuilder.include(latLngBounds.southwest)
                    }
                }
            }

            val bounds = boundsBuilder.build()

            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15))
        }
    }
}
