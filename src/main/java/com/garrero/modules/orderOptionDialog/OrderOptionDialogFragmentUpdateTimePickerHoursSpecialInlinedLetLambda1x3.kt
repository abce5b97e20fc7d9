/*
 * Puts the hour interval labels for one day into the hour LoopView and reselects the stored order
 * time if it is among them. Nothing happens when the fragment has no view or that view is no
 * longer attached to a window.
 */
package com.garrero.modules.orderOptionDialog

import com.garrero.R
import com.zalrofen.services.extensions.convertLocalDateTimeToInterval
import com.zalrofen.services.ui.loopview.LoopView
import org.jetbrains.anko.AnkoAsyncContext

class OrderOptionDialogFragmentUpdateTimePickerHoursSpecialInlinedLetLambda1x3(
    private val dayTimeIntervalList: ArrayList<String>,
    private val dates: ArrayList<*>,
    private val fragment: OrderOptionDialogFragment,
    private val asyncContext: AnkoAsyncContext<*>
) : (OrderOptionDialogFragment) -> Unit {
    override fun invoke(target: OrderOptionDialogFragment) {
        fragment.view?.run {

            if (!isAttachedToWindow) {
                return
            }


            // An empty day gets a single "ordering unavailable" entry so the picker still shows
            // text. This adds to the caller's list itself.
            if (dayTimeIntervalList.isEmpty()) {
                dayTimeIntervalList.add(fragment.resources.getString(R.string.homepage_orderingunavailable))
            }
            val timePickerLoopView = fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)
            timePickerLoopView?.run {
                setItems(dayTimeIntervalList)
            }

            val selectedTime = fragment.orderOptions.selectedTime
            if (selectedTime != null) {
                // The stored time is formatted with its end time so it can equal an interval label
                // exactly.
                val selectedTimeIntervalText = selectedTime.convertLocalDateTimeToInterval(withEndTime = true)
                val newItemIndex = dayTimeIntervalList.indexOf(selectedTimeIntervalText)
                // If no label matches, the hour picker keeps whatever position it had.
                if (newItemIndex >= 0) {
                    timePickerLoopView?.run {
                        setCurrentPosition(newItemIndex)
                    }
                }
            }

        }
    }
}
