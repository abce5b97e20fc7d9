/*
 * Records an order-info change with analytics when run as an Anko async block on the dialog
 * fragment.
 */
package com.garrero.modules.orderOptionDialog

import com.garrero.utils.analytics.Analytics
import org.jetbrains.anko.AnkoAsyncContext

object OrderOptionDialogFragmentSetFulfillmentOptionClosure2 : (AnkoAsyncContext<OrderOptionDialogFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<OrderOptionDialogFragment>) {
        Analytics.changeOrderInfo()
    }
}
