package com.garrero.modules.orderOptionDialog

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.main.MainActivity
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.RestaurantState
import com.zalrofen.services.extensions.getCnWhen
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.loopview.LoopView
import com.zalrofen.services.ui.views.CustomSwitch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderOptionDialogFragmentTest {

    @Test
    fun curbsideWithAVehicleAtATimeTomorrowReachesHomeAndCart() {
        AppDriver.startBackend()
        // Both values are written to storage before launch, so they are in place when the app
        // starts.
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        SpStorage.saveStringKey(RuntimeEnvironment.getApplication(), "rsk", "101")
        val main = AppDriver.launch() as MainActivity
        val home = AppDriver.screen(main, HomeFragment::class.java).requireView()
        AppDriver.waitFor { home.findViewById<View>(R.id.vrh_pickup_or_delivery_frame) }.performClick()
        val fragment = AppDriver.screen(main, OrderOptionDialogFragment::class.java)
        val options = fragment.requireView()
        fun <T : View> shown(id: Int) = AppDriver.waitFor { options.findViewById<T>(id)?.takeIf { it.isShown } }

        // curbside opens the vehicle page, which needs a type and a colour
        shown<CustomSwitch>(R.id.orderoptions_switch).children.first { (it as TextView).text == "Curbside" }.performClick()
        // Returns the item view of the given list's first row once it is bound.
        fun firstOf(list: Int) = AppDriver.waitFor { options.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(0) }.itemView
        firstOf(R.id.cvs_vehicle_list).performClick()
        options.findViewById<View>(R.id.cvs_set_button).performClick()
        // Pressing Set with a vehicle type but no colour shows the colour error.
        assertEquals(View.VISIBLE, options.findViewById<View>(R.id.cvs_color_error).visibility)
        firstOf(R.id.cvs_color_list).performClick()
        // Lets delayed main-thread work from the colour tap run before Set is pressed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        options.findViewById<View>(R.id.cvs_set_button).performClick()

        // the time cell opens the picker: tomorrow (on the restaurant's date; first in the list once today has no slot left), first slot
        shown<View>(R.id.orderoptions_second_cell_body).performClick()
        // Waits for the background task to deliver the days before curbsideTimePickerList is read.
        offMainThread()
        val tomorrow = MemoryStorage.selectedRestaurant!!.now().toLocalDate().plusDays(1)
        // Each entry is one day's list of slots; an empty day gives null and never matches, and if
        // no day is tomorrow in the restaurant's time the index is -1.
        val day = fragment.curbsideTimePickerList!!.indexOfFirst { it.firstOrNull()?.toLocalDate() == tomorrow }
        // Moves the wheel to that day, then sends a down and an up at the same point so the wheel
        // registers a touch.
        shown<LoopView>(R.id.timerange_datepicker).apply { setCurrentPosition(day) }.run {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9f, 9f, 0))
        }
        // Waits again so the chosen day's slots arrive before the time is set.
        offMainThread()
        options.findViewById<View>(R.id.timerange_set_button).performClick()
        shown<View>(R.id.orderoptions_set_button).performClick()

        // Home's label only reads "Curbside for ..." once the dialog's choices have been applied.
        AppDriver.waitFor { home.findViewById<TextView>(R.id.vrh_pickup_or_delivery).text.startsWith("Curbside for ") }
        val cart = MemoryStorage.shoppingCart!!
        val vehicle = cart.orderOptions!!.curbside!!.vehicle!!
        // Checks the delivery type and that the vehicle got both a type and a colour.
        assertEquals(listOf("curbside", true), listOf(cart.orderOptions!!.selectedDeliveryType, vehicle.vehicleType.isNotEmpty() && vehicle.color.isNotEmpty()))
        assertEquals(tomorrow, cart.orderOptions!!.selectedTime!!.toLocalDate())
        // The cart's cnWhen must equal what getCnWhen makes of the selected time.
        assertEquals(cart.orderOptions!!.selectedTime.getCnWhen(), cart.cnWhen)
    }

    @Test
    fun aCurbsideOnlyRestaurantOpensOnCurbside() {
        AppDriver.startBackend()
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        SpStorage.saveStringKey(RuntimeEnvironment.getApplication(), "rsk", "101")
        val main = AppDriver.launch() as MainActivity
        val home = AppDriver.screen(main, HomeFragment::class.java).requireView()
        // Waits for the frame first, so the restaurant and cart exist in MemoryStorage before they
        // are changed below.
        val frame = AppDriver.waitFor { home.findViewById<View>(R.id.vrh_pickup_or_delivery_frame) }
        // Replaces the selected restaurant's state with one listing only curbside, and sets the
        // cart to curbside before the dialog opens.
        MemoryStorage.selectedRestaurant!!.state = RestaurantState(true, listOf("curbside"), listOf("curbside"), listOf("curbside"))
        MemoryStorage.shoppingCart!!.orderOptions!!.selectedDeliveryType = "curbside"
        frame.performClick()

        val options = AppDriver.screen(main, OrderOptionDialogFragment::class.java).requireView()
        val switch = AppDriver.waitFor { options.findViewById<CustomSwitch>(R.id.orderoptions_switch)?.takeIf { it.isShown } }
        // The switch must open already on curbside.
        assertEquals("curbside", switch.currentSelection)
    }

    /** Lets the picker's days and slots, worked out off the main thread (doAsync), reach it. */
    private fun offMainThread() = repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
}
