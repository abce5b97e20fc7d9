/*
 * Tests the saved addresses dialog for a signed-in user. One test adds an address through search
 * and confirmation, edits its instructions and swipes it away. One adds an address through
 * CustomerViewModel, puts a newer one first, and checks that the older row still opens its own
 * address. One checks that the decorations do not pile up when the app goes to the background and
 * back. The last checks the state the confirm dialog saves for its map.
 */
package com.garrero.modules.navBarMenu.savedAddresses

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.locationSearchDialog.LocationSearchAdapter
import com.garrero.modules.locationSearchDialog.LocationSearchDialogFragment
import com.garrero.modules.navBarMenu.savedAddresses.addAddress.ConfirmAddressDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.viewModels.CustomerViewModel
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.zalrofen.models.Address
import com.zalrofen.services.ui.views.CustomEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedAddressesDialogFragmentTest {

    @Test
    fun addressesAreAddedEditedAndRemoved() {
        val main = AppDriver.home()
        // Waits for the holder at the position and returns its item view.
        fun row(list: RecyclerView, position: Int) = AppDriver.waitFor { list.findViewHolderForAdapterPosition(position) }.itemView
        // Waits until save has its listener, fills one field, then saves.
        fun confirm(field: Int, text: String) {
            val view = AppDriver.screen<ConfirmAddressDialogFragment>(main).requireView()
            val save = AppDriver.waitFor { view.findViewById<View>(R.id.confirm_address_saveaddress).takeIf { it.hasOnClickListeners() } }
            view.findViewById<CustomEditText>(field).editText.setText(text)
            save.performClick()
        }
        AppDriver.navbar(main, R.string.navbar_saved_addresses)
        val list = AppDriver.screen<SavedAddressesDialogFragment>(main).requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview)
        row(list, 0).performClick() // "Add address"
        val search = AppDriver.screen<LocationSearchDialogFragment>(main).requireView()
        search.findViewById<EditText>(R.id.location_search_field).setText("Capitol")
        val results = search.findViewById<RecyclerView>(R.id.location_search_list)
        // The index of the first place prediction is used, skipping the other kinds of row; takeIf
        // keeps waitFor polling while the index is -1.
        row(results, AppDriver.waitFor { (results.adapter as LocationSearchAdapter).resultList.indexOfFirst { it is AutocompletePrediction }.takeIf { it >= 0 } }).performClick()
        confirm(R.id.confirm_address_apt, "Suite 5")
        // startsWith is used because the title continues after the apartment.
        AppDriver.waitFor { row(list, 1).findViewById<TextView>(R.id.isal_title)?.text?.startsWith("1100 Congress Ave, Suite 5") }
        // Tapping the saved row opens the confirm dialog again, this time to edit.
        row(list, 1).performClick()
        confirm(R.id.confirm_address_instructions, "Ring the bell")
        AppDriver.waitFor { row(list, 1).findViewById<TextView>(R.id.isal_body)?.text == "Ring the bell" }
        AppDriver.swipe(list, 1)
        // Removal is checked on the stored user, not just on the list.
        AppDriver.waitFor { MemoryStorage.user!!.delivery!!.addresses!!.isEmpty() }
    }

    @Test
    fun olderRowOpensItsOwnAddressAfterANewOneComesFirst() {
        val main = AppDriver.home()
        val customer = CustomerViewModel()
        // The address is added outside the UI, so the list must show it once the profile loads.
        customer.addDeliveryAddress(MemoryStorage.user!!.id!!, Address(streetAddress1 = "1100 Congress Ave", city = "Austin", state = "TX", zip = "78701"))
        // Waits until the view model reports the added address.
        AppDriver.waitFor { customer.address.value }
        AppDriver.navbar(main, R.string.navbar_saved_addresses)
        val screen = AppDriver.screen<SavedAddressesDialogFragment>(main)
        val list = screen.requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview)
        AppDriver.row(list, R.id.isal_title, "1100 Congress Ave, Austin, TX 78701") // the profile is loaded
        // The new address is put first, which shifts the older one to a later position.
        screen.updateParentDialog(Address(streetAddress1 = "200 5th Ave", city = "New York", state = "NY", zip = "10010"))
        AppDriver.click(AppDriver.row(list, R.id.isal_title, "1100 Congress Ave, Austin, TX 78701"))
        // The dialog's "modelKey" argument holds the address it was opened with.
        val opened = AppDriver.screen<ConfirmAddressDialogFragment>(main).requireArguments().getSerializable("modelKey") as Address
        assertEquals("1100 Congress Ave", opened.streetAddress1)
    }

    @Test
    fun listKeepsOneDividerAndSwipeHandlerWhenTheAppComesBack() {
        val main = AppDriver.home()
        AppDriver.navbar(main, R.string.navbar_saved_addresses)
        val list = AppDriver.screen<SavedAddressesDialogFragment>(main).requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview)
        AppDriver.waitFor { list.findViewHolderForAdapterPosition(0) }
        val decorations = list.itemDecorationCount
        AppDriver.backgroundAndBack()
        // ItemTouchHelper is an ItemDecoration, so the count covers the swipe handler as well as
        // the divider.
        assertEquals(decorations, list.itemDecorationCount)
    }

    @Test
    fun confirmAddressPutsItsMapStateInTheSavedStateAtOnce() {
        val main = AppDriver.home()
        // Opens the confirm dialog directly with an address that has coordinates.
        main.navigate(R.id.confirmAddressDialogFragment, ConfirmAddressDialogFragment.getBundle(Address(streetAddress1 = "200 5th Ave", latitude = 40.74, longitude = -73.99)))
        // The state is saved as soon as the dialog is shown, without waiting for its map.
        val state = Bundle().also { AppDriver.screen<ConfirmAddressDialogFragment>(main).onSaveInstanceState(it) }
        // The map's state must already be under "mapViewSaveState" at that point.
        assertNotNull(state.getBundle("mapViewSaveState"))
    }
}
