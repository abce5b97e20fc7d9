/*
 * Fills the order dialog's time picker with the days a restaurant offers for the selected delivery
 * type and restores the previously chosen day. The day labels are built before the uiThread hop,
 * and all view work happens inside it. The date and hour LoopViews are looked up in
 * fragment.timePickerView and styled; if either is missing, its styling is skipped. The date
 * position is then handed to fragment.updateTimePickerHours, which fills the hour list for that
 * day.
 */
package com.garrero.modules.orderOptionDialog

import androidx.core.content.res.ResourcesCompat
import com.garrero.R
import com.zalrofen.models.Day
import com.zalrofen.services.extensions.convertToTimePickerDate
import com.zalrofen.services.ui.loopview.LoopView
import com.zalrofen.services.utils.RestaurantUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import timber.log.Timber

class OrderOptionDialogFragmentSetupTimePickerViewClosure(private val fragment: OrderOptionDialogFragment) : (AnkoAsyncContext<OrderOptionDialogFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<OrderOptionDialogFragment>) {
        // Without a restaurant the method returns early, and the pickers are left exactly as they
        // were.
        val restaurant = fragment.retrieveRestaurant() ?: return
        val orderOptions = fragment.orderOptions

        val dayTimeList: List<Day> = RestaurantUtils.getTimePickerDates(restaurant, orderOptions.selectedDeliveryType)
        val pickerDates = ArrayList<String>()
        // Labels are added in the same order as the days, so an index into pickerDates is also an
        // index into dayTimeList.
        dayTimeList.forEach {
            pickerDates.add(it.getTimePickerDate())
        }

        asyncContext.uiThread { _ ->
            val datePickerLoopView = fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)
            datePickerLoopView?.run {
                setTextSize(20f)
                setCenterTextColor(fragment.resources.getColor(R.color.PE8, null))
                setOuterTextColor(fragment.resources.getColor(R.color.PE5, null))
                setNotLoop()
                setItems(pickerDates)
            }

            val hourPickerLoopView = fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)
            hourPickerLoopView?.run {
                setNotLoop()
                setTextSize(20f)
            }

            val selectedTime = fragment.orderOptions.selectedTime

            val currentDatePosition =
                if (selectedTime != null) {
                    // The stored time is reduced to the same label format as the list so that
                    // indexOf can match it; if its day is not offered, the index becomes -1 and is
                    // passed on as is.
                    val selectedPickerDate = selectedTime.convertToTimePickerDate()
                    pickerDates.indexOf(selectedPickerDate)
                } else {
                    // With no earlier selection, the first offered day is used.
                    0
                }

            //Set initial position of the LoopViews
            datePickerLoopView?.setCurrentPosition(currentDatePosition)
            // This runs after the date position is set, so the hour list is built for the day the
            // date picker shows.
            fragment.updateTimePickerHours(currentDatePosition)

            // Set custom font on the LoopViews' text paints
            try {
                // Only NoSuchFieldException is caught and logged, and the font is looked up again
                // for each of the four paints.
                datePickerLoopView?.paintCenterText?.typeface = ResourcesCompat.getFont(fragment.requireContext(), R.font.lato_bold)
                datePickerLoopView?.paintOuterText?.typeface = ResourcesCompat.getFont(fragment.requireContext(), R.font.lato_bold)
                hourPickerLoopView?.paintCenterText?.typeface = ResourcesCompat.getFont(fragment.requireContext(), R.font.lato_bold)
                hourPickerLoopView?.paintOuterText?.typeface = ResourcesCompat.getFont(fragment.requireContext(), R.font.lato_bold)
            } catch (e: NoSuchFieldException) {
                Timber.e(e)
            }

        }
    }
}
