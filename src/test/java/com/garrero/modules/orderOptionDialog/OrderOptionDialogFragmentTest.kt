package com.garrero.modules.orderOptionDialog

import android.os.SystemClock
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
import com.zalrofen.services.extensions.getCnWhen
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.loopview.LoopView
import com.zalrofen.services.ui.views.CustomSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDate

@RunWith(RobolectricTestRunner::class)
class OrderOptionDialogFragmentTest {

    @Before
    fun setUp() = AppDriver.startBackend()

    @Test
    fun curbsideWithAVehicleAtATimeTomorrowReachesHomeAndCart() {
        val ctx = RuntimeEnvironment.getApplication()
        SpStorage.saveOnboarding(ctx)
        SpStorage.saveStringKey(ctx, "rsk", "101")
        val main = AppDriver.launch() as MainActivity
        val home = AppDriver.screen(main, HomeFragment::class.java).requireView()
        AppDriver.waitFor { home.findViewById<View>(R.id.vrh_pickup_or_delivery_frame) }.performClick()
        val options = AppDriver.screen(main, OrderOptionDialogFragment::class.java).requireView()

        // curbside opens the vehicle page: a type and a colour
        AppDriver.waitFor { options.findViewById<CustomSwitch>(R.id.orderoptions_switch) }
            .children.first { (it as TextView).text == "Curbside" }.performClick()
        fun firstOf(list: Int) = AppDriver.waitFor { options.findViewById<RecyclerView>(list)?.findViewHolderForAdapterPosition(0) }.itemView
        firstOf(R.id.cvs_vehicle_list).performClick()
        firstOf(R.id.cvs_color_list).performClick()
        options.findViewById<View>(R.id.cvs_set_button).performClick()

        // the time cell opens the picker: tomorrow, first slot
        AppDriver.waitFor { options.findViewById<View>(R.id.orderoptions_second_cell_body)?.takeIf { it.isShown } }.performClick()
        val dates = AppDriver.waitFor { options.findViewById<LoopView>(R.id.timerange_datepicker)?.takeIf { it.isShown } }
        dates.setCurrentPosition(1)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            dates.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))
        options.findViewById<View>(R.id.timerange_set_button).performClick()
        AppDriver.waitFor { options.findViewById<View>(R.id.orderoptions_set_button)?.takeIf { it.isShown } }.performClick()

        val pill = AppDriver.waitFor { home.findViewById<TextView>(R.id.vrh_pickup_or_delivery).text.toString().takeIf { it.startsWith("Curbside for") } }
        val options2 = MemoryStorage.shoppingCart!!.orderOptions!!
        assertEquals("curbside", options2.selectedDeliveryType)
        assertTrue(options2.curbside!!.vehicle!!.vehicleType.isNotEmpty() && options2.curbside!!.vehicle!!.color.isNotEmpty())
        assertEquals(LocalDate.now().plusDays(1), options2.selectedTime!!.toLocalDate())
        assertEquals(options2.selectedTime.getCnWhen(), MemoryStorage.shoppingCart!!.cnWhen)
        assertTrue(pill, pill.length > "Curbside for ".length)
    }
}
