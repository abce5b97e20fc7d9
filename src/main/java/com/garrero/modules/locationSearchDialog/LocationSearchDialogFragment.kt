/*
 * Shows a full-screen, top-anchored address search dialog. It builds a chosen Address from an
 * autocomplete prediction, the device's current location or a saved address. Text changes in the
 * search field go to a subscriber. LocationSearchAdapter lists the results together with the
 * user's saved addresses. A tapped prediction is resolved through the Places client for address
 * components and coordinates. The current-location row uses an address reverse-geocoded after
 * location permission is granted. The result is routed back according to parentName. Both
 * subscriptions live in one CompositeDisposable that is cleared when the view is destroyed.
 */
package com.garrero.modules.locationSearchDialog

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.location.Geocoder
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.garrero.modules.locationPicker.LocationPickerFragment
import com.garrero.modules.navBarMenu.savedAddresses.addAddress.ConfirmAddressDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Address
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.utils.LocationProvider
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.jakewharton.rxbinding3.widget.textChanges
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import org.jetbrains.anko.doAsync

class LocationSearchDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Location Search"

    internal lateinit var adapter: LocationSearchAdapter
    internal lateinit var placesClient: PlacesClient
    private var currentAddress: Address? = null
    /**
     * Holds the text-change and permission subscriptions until onDestroyView clears them.
     */
    private val disposable = CompositeDisposable()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An empty root layout for the dialog window; the real content comes from onCreateView.
        val parentLayout = RelativeLayout(requireContext())
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(parentLayout)
            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(true)
            // Back is handled on key release by dismissing with the NOADDRESS marker, and
            // returning true consumes the event. Other events, including the key press, return
            // false.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dismissWithNoAddress()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_location_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new Places client is created each time the view is created.
        placesClient = Places.createClient(requireContext())
        setupList()
        setupInteraction()
        // Only a granted permission leads to a location lookup; a refusal leaves the
        // current-location row without an address.
        requestCurrentLocation()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    private fun setupList() {
        adapter = LocationSearchAdapter(requireContext(), object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                // The position indexes the adapter's resultList, and the item's type decides how
                // it is handled.
                placesClick(adapter.resultList[position])
            }
        })
        // Saved addresses come from the signed-in user and are null for guests.
        adapter.savedLocations = MemoryStorage.user?.savedAddresses
        requireView().findViewById<RecyclerView>(R.id.location_search_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@LocationSearchDialogFragment.adapter
        }
    }

    private fun setupInteraction() {
        requireView().findViewById<ImageView>(R.id.location_search_close).setOnSafeClickListener {
            dismissWithNoAddress()
        }
        val searchField = requireView().findViewById<EditText>(R.id.location_search_field)
        // skipInitialValue keeps the field's starting text from triggering a search.
        disposable.add(searchField.textChanges().skipInitialValue()
            .subscribe(LocationSearchDialogFragmentSetupInteractionClosure2(this)))
        requestToShowKeyboard(searchField)
    }

    private fun placesClick(item: Any) {
        when (item) {
            is AutocompletePrediction -> placesClient.fetchPlace(
                FetchPlaceRequest.newInstance(item.placeId, listOf(Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG))
            ).addOnSuccessListener { response ->
                val components = response.place.addressComponents?.asList() ?: emptyList()
                // Finds the first component of the given type, using the short name for state and
                // country.
                fun component(type: String, short: Boolean = false) =
                    components.find { it.types.contains(type) }?.let { if (short) it.shortName else it.name }
                dismissWithAddress(Address(
                    streetAddress1 = listOfNotNull(component("street_number"), component("route")).joinToString(" "),
                    city = component("locality"),
                    state = component("administrative_area_level_1", true),
                    zip = component("postal_code"),
                    country = component("country", true)?.let { Locale("", it).isO3Country },
                    latitude = response.place.latLng?.latitude,
                    longitude = response.place.latLng?.longitude,
                    isGooglePlace = true
                ))
            }.addOnFailureListener(LocationSearchDialogFragmentPlacesClickClosure1x2)
            is SearchLocation -> currentAddress?.let { dismissWithAddress(it) }
            is Address -> dismissWithAddress(item)
        }
    }

    private fun requestCurrentLocation() {
        disposable.add(RxPermissions(requireActivity()).requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe({ if (it.granted) currentLocation() }, LocationSearchDialogFragmentRequestCurrentLocationClosure3))
    }

    // Reverse-geocodes the device location into the "current location" row
    @SuppressLint("MissingPermission")
    private fun currentLocation() {
        LocationProvider.requestSingleUpdate(requireContext()) { success, location ->
            if (!success || location == null || !isAdded) return@requestSingleUpdate
            val geocoder = Geocoder(requireContext(), Locale.getDefault())
            // Geocoding runs in the background and asks for at most one result. The address is
            // stored and then posted to the handler.
            doAsync {
                geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.let {
                    val address = Address(
                        streetAddress1 = listOfNotNull(it.subThoroughfare, it.thoroughfare).joinToString(" "),
                        city = it.locality,
                        state = it.adminArea,
                        zip = it.postalCode,
                        country = it.countryCode?.let { code -> Locale("", code).isO3Country },
                        latitude = location.latitude,
                        longitude = location.longitude
                    )
                    currentAddress = address
                    handler.post(LocationSearchDialogFragmentCurrentLocationInlinedLetLambda1(address, this@LocationSearchDialogFragment))
                }
            }
        }
    }

    private fun dismissWithAddress(address: Address) {
        hideKeyboard()
        // The parent's name decides where the address goes.
        when (parentName) {
            LocationPickerFragment::class.java.simpleName -> {
                // The location picker gets only the street line and coordinates through
                // MemoryStorage, plus the success flag.
                MemoryStorage.selectedSearchLocation = SearchLocation(address = address.streetAddress1, latLng = address.latLng)
                updatePreviousStackEntry(true)
                navController?.popBackStack()
            }
            // Checkout -> Confirm Address -> Location Search
            ConfirmAddressDialogFragment::class.java.simpleName -> {
                updatePreviousStackEntry(true, address)
                navController?.popBackStack()
            }
            // Saved addresses and order options confirm the address first
            else -> navigate(R.id.confirmAddressDialogFragment, ConfirmAddressDialogFragment.getBundle(address))
        }
    }

    private fun dismissWithNoAddress() {
        hideKeyboard()
        // The marker tells the previous screen that no address was chosen.
        updatePreviousStackEntry(true, "NOADDRESS")
        navController?.popBackStack()
    }
}
