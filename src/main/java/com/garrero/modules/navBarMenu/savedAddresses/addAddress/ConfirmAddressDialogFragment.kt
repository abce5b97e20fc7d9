/*
 * Shows a full-screen dialog, anchored to the bottom, in which the user confirms an Address taken
 * from the fragment arguments. It has a map preview with a marker, a read-only formatted address,
 * and editable apartment and delivery-instruction fields. The argument bundle under "modelKey" is
 * the one place the address lives: getBundle writes it, retrieveAddress reads it, and
 * updateParentDialog replaces it when another screen sends back a new Address. Setting up the
 * views, clicks, view model and map waits 240 ms after the view is created. The MapView only
 * receives lifecycle calls once isMapViewReady is set and onMapReady has stored the map. On save,
 * checkSource either sends the address to the server through CustomerViewModel, whose reply
 * updates the in-memory user's address list, or goes straight to dismissWithAddress, which pops
 * the back stack according to parentName.
 */
package com.garrero.modules.navBarMenu.savedAddresses.addAddress

import android.app.Dialog
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.locationPicker.LocationPickerFragment
import com.garrero.modules.locationSearchDialog.LocationSearchDialogFragment
import com.garrero.modules.navBarMenu.savedAddresses.SavedAddressesDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.zalrofen.models.Address
import com.zalrofen.models.Optional
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.utils.MapMarkerFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import io.reactivex.disposables.CompositeDisposable

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) delivers the GoogleMap to onMapReady.
 */
class ConfirmAddressDialogFragment : BaseDialogFragment<Any?>(), OnMapReadyCallback {

    override var screenName: String = "Confirm Address"

    private var disposable = CompositeDisposable()

    /**
     * Set only at the end of the delayed setup block. Until then, and until onMapReady assigns
     * map, the lifecycle overrides skip the MapView.
     */
    private var isMapViewReady: Boolean = false
    private var map: GoogleMap? = null
    /**
     * Builds the round marker icon in updateMapMarker and is recycled in onDestroyView.
     */
    private var markerFactory: MapMarkerFactory = MapMarkerFactory()

    /**
     * Creates CustomerViewModel through its no-argument constructor; setupViewModel scopes the
     * instance to this fragment.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    /**
     * Assigned in setupViewModel inside the delayed block. The save click listener is attached in
     * that same block, so a save can only reach updateAddress after this is set.
     */
    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider

    companion object {
        /**
         * The key must match the one used by retrieveAddress and updateParentDialog, which read
         * the value back with getSerializable.
         */
        fun getBundle(address: Address): Bundle {
            return bundleOf("modelKey" to address)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An empty placeholder; DialogFragment later puts the view returned by onCreateView into
        // the dialog as its content.
        val contentView = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val dialog = Dialog(requireContext(),
            R.style.DialogTheme
        ).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(contentView)
            // Bottom gravity and zero dim make the dialog show without darkening the screen behind
            // it.
            window?.attributes?.gravity = Gravity.BOTTOM
            window?.setDimAmount(0f)
            // The light navigation bar flag is added only from API 26, the level where that flag
            // exists; older versions get only a stable layout and a light status bar.
            window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                @Suppress("DEPRECATION")
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Resizes the window when the soft keyboard opens instead of panning it, which matters
            // for the apartment and instructions fields.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(true)
        }

        // Only the key-up of Back is consumed, so the dialog's own cancel-on-back never runs and
        // navigation goes through navController instead. Key-down and every other key return false
        // and get default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    navController?.popBackStack()
                    return@setOnKeyListener true
                }
            }

            return@setOnKeyListener false
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_confirm_address, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialises the Maps SDK before any MapView or factory use, such as CameraUpdateFactory
        // in updateMapMarker.
        MapsInitializer.initialize(context)
    }

    override fun onStart() {
        super.onStart()

        // Check calling fragment
        if (parentName == CheckoutFragment::class.java.simpleName) {
            requireView().findViewById<ImageView>(R.id.confirm_address_close).setImageResource(R.drawable.v_close)
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        } else {
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideFromRight)

        }

        // On the first onStart the delayed setup has not run yet, so this is skipped; onMapReady
        // calls onStart and onResume on the MapView itself to catch up.
        if (isMapViewReady && this.map != null) {
            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onStart()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set Map height 20%
        val mapView = requireView().findViewById<MapView>(R.id.confirm_address_mapview)
        // Uses the full device display height: a 2400 px tall screen gives a 480 px map.
        mapView.layoutParams.height = (0.2 * Resources.getSystem().displayMetrics.heightPixels).toInt()

        // Order inside this block matters. setupViews fills the fields from the arguments,
        // setupInteractions attaches clicks, and setupViewModel creates the view model before any
        // save can use it. The MapView's onCreate receives the state saved under
        // "mapViewSaveState".
        handler.postDelayed({
            setupViews()
            setupInteractions()
            setupViewModel()

            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.getMapAsync(this)
            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onCreate(savedInstanceState?.getBundle("mapViewSaveState"))

            // The map may still be null here; it is only set when onMapReady runs.
            isMapViewReady = true
        }, 240L)

    }

    override fun onResume() {
        // Forwarded to the MapView before super; onPause, onStop and onLowMemory use the same
        // guard.
        if (isMapViewReady && this.map != null) {
            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onResume()
        }

        super.onResume()
    }

    override fun onPause() {
        if (isMapViewReady && this.map != null) {
            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onPause()
        }

        super.onPause()
    }

    override fun onStop() {
        if (isMapViewReady && this.map != null) {
            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onStop()
        }

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Starts from a copy of outState, lets the MapView add its state, then nests it under the
        // key that onViewCreated reads back.
        var mapViewSaveState = Bundle(outState)
        view?.findViewById<MapView>(R.id.confirm_address_mapview)?.onSaveInstanceState(mapViewSaveState)
        outState.putBundle("mapViewSaveState", mapViewSaveState)
    }

    override fun onLowMemory() {
        if (isMapViewReady && this.map != null) {
            view?.findViewById<MapView>(R.id.confirm_address_mapview)?.onLowMemory()
        }

        super.onLowMemory()
    }

    override fun onDestroyView() {
        // Tears down in this order: disposables, marker bitmaps, the MapView (only if it was
        // started), then the map's markers.
        disposable.clear()
        markerFactory.recycle()
        if (isMapViewReady && this.map != null) {
            view?.findViewById<MapView>(R.id.confirm_address_mapview)?.onDestroy()
        }

        map?.clear()
        super.onDestroyView()
    }

    /**
     * When the first value sent back is an Address, it replaces the argument address, so
     * retrieveAddress and the next save see it; the marker and fields are then redrawn. Any other
     * value is ignored.
     */
    override fun updateParentDialog(vararg data: Any?) {
        data.firstOrNull()?.let { address ->
            if (address is Address) {
                arguments?.putSerializable("modelKey", address)

                updateMapMarker(address)
                updateView(address)
            }
        }
    }

    private fun retrieveAddress(): Address? {
        // Returns null when there are no arguments or the value is not an Address; callers then do
        // nothing.
        return arguments?.getSerializable("modelKey") as? Address
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.let {
            // All gestures and the location button are turned off, so the map acts as a static
            // preview.
            map = it.apply {
                uiSettings.setAllGesturesEnabled(false)
                uiSettings.isMyLocationButtonEnabled = false
            }

            // Draws the marker now, because the earlier updateView call in setupViews ran before
            // the map existed.
            retrieveAddress()?.let(this::updateMapMarker)

            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onStart()
            requireView().findViewById<MapView>(R.id.confirm_address_mapview)?.onResume()
        }
    }

    private fun updateMapMarker(address: Address) {
        // Does nothing when the map is not ready yet or the address has no latLng.
        map?.let { map ->
            address.latLng?.let { latLng ->

                // Create marker
                val roundMarker = markerFactory.getRoundMarker(requireContext(), R.drawable.v_saved_address)
                // Clearing first keeps exactly one marker when updateParentDialog swaps the
                // address.
                map.clear()
                val marker = map.addMarker(MarkerOptions().position(latLng)?.icon(roundMarker))

                // Set map camera
                marker?.let { marker: Marker ->
                    marker.hideInfoWindow()
                    // Centres the camera on the marker at zoom 15 without animating.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 15F))
                }
            }
        }
    }

    private fun updateView(address: Address) {
        // The address line is made read-only: no key listener, not focusable, and long text ends
        // with an ellipsis.
        requireView().findViewById<CustomEditText>(R.id.confirm_address_address).editText.apply {
            ellipsize = TextUtils.TruncateAt.END
            isClickable = false
            isFocusable = false
            keyListener = null
            setText(address.savedAddressFormat)
        }

        requireView().findViewById<CustomEditText>(R.id.confirm_address_apt).editText.apply {
            setText(address.streetAddress2)
        }

        requireView().findViewById<CustomEditText>(R.id.confirm_address_instructions).editText.apply {
            // A null instruction becomes an empty field, so the save step stores an empty string
            // rather than null.
            setText(address.deliveryInstructions ?: "")
        }
    }

    //region SETUP
    private fun setupViews() {
        retrieveAddress()?.let(this::updateView)

        // Check calling fragment
        if (parentName == CheckoutFragment::class.java.simpleName) {
            requireView().findViewById<CustomEditText>(R.id.confirm_address_address).apply {
                isClickable = true
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v_arrow_right, 0)
                editText.compoundDrawablePadding = editText.resources.getDimension(R.dimen.margin_1).toInt()
            }
        }
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.confirm_address_close)?.setOnSafeClickListener {
            // Hands true and this class's simple name to the previous back-stack entry before
            // closing.
            updatePreviousStackEntry(true, javaClass.simpleName)
            navController?.popBackStack()
        }

        requireView().findViewById<MaterialButton>(R.id.confirm_address_saveaddress).setOnSafeClickListener {
            checkSource()
        }

        // Check calling fragment
        if (parentName == CheckoutFragment::class.java.simpleName) {
            setupCheckoutInteraction()
        }
    }

    private fun setupCheckoutInteraction() {
        // The listener is set on both the wrapper and its inner EditText, so a tap on either one
        // opens location search.
        requireView().findViewById<CustomEditText>(R.id.confirm_address_address)?.setOnSafeClickListener {
            navigate(R.id.locationSearchDialogFragment)
        }

        requireView().findViewById<CustomEditText>(R.id.confirm_address_address)?.editText?.setOnSafeClickListener {
            navigate(R.id.locationSearchDialogFragment)
        }
    }

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)

        // Hook into address server response
        viewModel.address.observe(viewLifecycleOwner, Observer { address ->
            address.latitude = retrieveAddress()?.latitude
            address.longitude = retrieveAddress()?.longitude
            address.isGooglePlace = true

            // Add address to user's DeliveryProfile
            MemoryStorage.user?.delivery?.addresses?.let { addresses ->

                addresses.find { it.id == address.id }?.let {
                    addresses.remove(it)
                }

                // Check calling fragment
                if (parentName == SavedAddressesDialogFragment::class.java.simpleName) {
                    addresses.add(0, address)
                } else {
                    addresses.add(address)
                }
            }

            // Publish updated user
            MemoryStorage.user?.let {
                // Re-emits the changed user so observers of userObservable pick up the new list.
                MemoryStorage.userObservable.onNext(Optional(it))
            }


            ModalUtils.dismissLoadingModal()

            // Dismiss
            dismissWithAddress(address)
        })

        // Hook into general server response
        viewModel.serverResponse.observe(viewLifecycleOwner, Observer { serverResponse ->
            if (serverResponse.type == 13) {
                ModalUtils.dismissLoadingModal()
                if (serverResponse.isSuccessful!!.not()) {
                    ModalUtils.displayInfoModal(requireContext(), message = serverResponse.reason ?: "", button_1_text = getString(R.string.ok))
                }
            }
        })
    }
    //endregion

    private fun checkSource() {
        // Copies the apartment and instructions text onto the argument Address before deciding
        // where it goes.
        retrieveAddress()?.let { address ->
            address.streetAddress2 = requireView().findViewById<CustomEditText>(R.id.confirm_address_apt).editText.text.toString()
            address.deliveryInstructions = requireView().findViewById<CustomEditText>(R.id.confirm_address_instructions).editText.text.toString()

            when {
                // With no user in memory, nothing is sent to the server. From saved addresses, or
                // from location search with saved addresses on the back stack, the address is
                // saved remotely. Every other case is dismissed locally.
                MemoryStorage.user == null -> {
                    dismissWithAddress(address)
                }
                // Check previous fragment
                parentName == SavedAddressesDialogFragment::class.java.simpleName -> {
                    updateAddress(address)
                }
                parentName == LocationSearchDialogFragment::class.java.simpleName -> {
                    when {
                        // Saved Addresses -> Add Address
                        getBackStackEntry(R.id.savedAddressesDialogFragment) != null -> {
                            updateAddress(address)
                        }
                        else -> {
                            dismissWithAddress(address)
                        }
                    }
                }
                else -> {
                    dismissWithAddress(address)
                }
            }
        }
    }

    private fun updateAddress(address: Address) {
        // The loading modal stays up until one of the observers in setupViewModel closes it.
        ModalUtils.showLoadingModal(requireActivity())

        // New address
        if (address.id == null || address.id?.isEmpty() == true) {
            viewModel.addDeliveryAddress(MemoryStorage.user?.id ?: "", address)
            return
        }

        viewModel.updateDeliveryAddress(MemoryStorage.user?.id ?: "", address)
    }

    private fun dismissWithAddress(address: Address) {
        // Which screen receives the result depends on parentName; if it matches none of these four
        // screens, nothing happens.
        when {
            // Saved Addresses -> Add Address
            parentName == SavedAddressesDialogFragment::class.java.simpleName -> {
                navController?.popBackStack(R.id.savedAddressesDialogFragment, false)
            }

            // Location Search -> Confirm Address
            parentName == LocationSearchDialogFragment::class.java.simpleName -> {
                when {
                    // Saved Addresses -> Add Address
                    getBackStackEntry(R.id.savedAddressesDialogFragment) != null -> {
                        // popBackStack returns a Boolean, so this comparison is true whenever
                        // navController exists, and the order-option step is then skipped.
                        if (navController?.popBackStack(R.id.savedAddressesDialogFragment, false) != null) {
                            return
                        }
                    }
                }

                // Order Option
                getBackStackEntry(R.id.orderOptionDialogFragment)?.let {
                    updateStackEntry(it, true, address)
                    navController?.popBackStack(R.id.orderOptionDialogFragment, false)
                }
            }

            // Location Picker -> Confirm Address
            parentName == LocationPickerFragment::class.java.simpleName -> {
                navController?.popBackStack(R.id.savedAddressesDialogFragment, false)
            }

            // Checkout -> Confirm Address
            parentName == CheckoutFragment::class.java.simpleName -> {
                // Passes the address to the previous entry and pops one level back to checkout.
                updatePreviousStackEntry(true, address)
                navController?.popBackStack()
            }
        }
    }
}
