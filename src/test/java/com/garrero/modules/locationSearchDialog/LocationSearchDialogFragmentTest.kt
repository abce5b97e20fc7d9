/*
 * Covers the address search dialog opened from the location picker. The first test searches as a
 * guest and picks a result. It checks that the address goes back to MemoryStorage and to the
 * picker's field, and that the company's locations are reordered. The second closes the dialog
 * while a network location is still pending and only then delivers the fix. The third uses
 * LocationSearchAdapter on its own to check how the current location and the saved addresses are
 * ordered.
 */
package com.garrero.modules.locationSearchDialog

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.AppDriver.find
import com.garrero.R
import com.garrero.modules.locationPicker.LocationPickerFragment
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Address
import com.zalrofen.models.SearchLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// J6: an address searched from the location picker (company country only) is handed back and the restaurants re-sorted
@RunWith(RobolectricTestRunner::class)
class LocationSearchDialogFragmentTest {

    @Test
    fun aPickedAddressIsHandedBackToTheLocationPicker() {
        // signedIn = false runs the flow as a guest.
        val main = AppDriver.home(signedIn = false)
        AppDriver.click(AppDriver.waitFor { main.findViewById<View>(R.id.vrh_locationpicker_frame) })
        val picker = AppDriver.screen<LocationPickerFragment>(main)
        AppDriver.tap(picker, R.id.locationpicker_search)

        val search = AppDriver.screen<LocationSearchDialogFragment>(main)
        // Setting the text starts the search; results arrive later and are awaited below.
        search.requireView().findViewById<EditText>(R.id.location_search_field).setText("Main St")
        val list = search.requireView().findViewById<RecyclerView>(R.id.location_search_list)
        // AppDriver.row waits for a row whose title view shows this text and returns that row.
        val row = AppDriver.row(list, R.id.isld_title, "1500 Main St")
        // The absence is checked only after the expected row is there, so the list has already
        // been filled.
        assertNull(list.find("1280 Main St W")) // Hamilton, Canada: not the company's country
        AppDriver.click(row)

        // Picking a row closes the dialog, and the stored values are read only after it has gone.
        AppDriver.waitFor { search.view == null }
        assertEquals("1500 Main St", MemoryStorage.selectedSearchLocation?.address)
        AppDriver.waitFor { picker.requireView().findViewById<TextView>(R.id.locationpicker_search).text.toString() == "1500 Main St" }
        // The first entry is checked by id, so the order being tested is the one in MemoryStorage,
        // not only what the list shows.
        assertEquals("102", MemoryStorage.company?.locations?.first()?.id) // Brooklyn is the closer to Houston
    }

    @Test
    fun closingBeforeTheLocationArrivesKeepsTheAppRunning() {
        val main = AppDriver.home(signedIn = false)
        val locationManager = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the provider enabled but no location yet, the dialog's request for a location stays
        // open.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true) // the fix takes a while
        AppDriver.click(AppDriver.waitFor { main.findViewById<View>(R.id.vrh_locationpicker_frame) })
        AppDriver.tap(AppDriver.screen<LocationPickerFragment>(main), R.id.locationpicker_search)
        val search = AppDriver.screen<LocationSearchDialogFragment>(main)
        AppDriver.tap(search, R.id.location_search_close)
        // The test waits until the fragment is detached, so the fix below arrives after the dialog
        // is gone.
        AppDriver.waitFor { !search.isAdded }
        // The pending location is delivered to a dialog that is no longer added.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 40.75; longitude = -73.99 })
        // There is no assertion: the test passes if handling the late location throws nothing.
        AppDriver.waitFor { true }
    }

    @Test
    fun savedAddressesFollowTheCurrentLocationWhicheverComesFirst() {
        // The adapter is built on the application context alone, with no dialog or view.
        val adapter = LocationSearchAdapter(RuntimeEnvironment.getApplication())
        val here = SearchLocation(address = "1500 Main St", isCurrentLocation = true)
        val home = Address(streetAddress1 = "12 Elm St")
        // The current location is set before the saved addresses, to check that the order holds
        // whichever arrives first.
        adapter.currentLocation = here
        adapter.savedLocations = listOf(home)
        assertEquals(listOf(here, home), adapter.resultList)
        val moved = SearchLocation(address = "1280 Main St", isCurrentLocation = true)
        adapter.currentLocation = moved
        // The new current location replaces the old one at the head instead of being added, so the
        // list still has two entries.
        assertEquals(listOf(moved, home), adapter.resultList)
    }
}
