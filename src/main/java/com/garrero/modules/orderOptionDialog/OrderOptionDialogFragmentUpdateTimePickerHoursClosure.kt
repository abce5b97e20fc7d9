/*
 * Builds, inside an Anko async block, the hour labels for one date of the time picker and posts
 * them to the UI thread. It picks the fragment's time list for the selected delivery type and
 * takes the day at dateIndex. It then formats each time as an interval with end time and hands
 * labels and times to a UI-thread lambda.
 */
package com.garrero.modules.orderOptionDialog

import com.garrero.R
import com.zalrofen.services.extensions.convertLocalDateTimeToInterval
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class OrderOptionDialogFragmentUpdateTimePickerHoursClosure(private val fragment: OrderOptionDialogFragment, private val dateIndex: Int) :
    Function1<AnkoAsyncContext<OrderOptionDialogFragment>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<OrderOptionDialogFragment>) {
        // Unknown types fall back to the pickup list; a null list or an out-of-range dateIndex
        // yields null, so nothing is posted.
        val dateTimeList = when (fragment.orderOptions.selectedDeliveryType) {
            "delivery" -> fragment.deliveryTimePickerList
            "curbside" -> fragment.curbsideTimePickerList
            "pickup" -> fragment.pickupTimePickerList
            else -> fragment.pickupTimePickerList
        }?.getOrNull(dateIndex)
        if (dateTimeList != null) {
            val itemList = ArrayList<String>()
            dateTimeList.forEach {
                // A missing time stands for "as soon as possible"
                val timeString = it?.convertLocalDateTimeToInterval(withEndTime = true)
                    ?: fragment.getString(R.string.asap)
                itemList.add(timeString)
            }
            // Labels are added in list order, so label i matches time i in dateTimeList.
            asyncContext.uiThread(OrderOptionDialogFragmentUpdateTimePickerHoursSpecialInlinedLetLambda1x3(itemList, dateTimeList, fragment, asyncContext))
        }
    }
}
