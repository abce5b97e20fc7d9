/*
 * Decides whether a list row may be swiped: it returns true for every view holder except the one
 * holding the header view.
 */
package com.garrero.modules.navBarMenu.paymentMethod

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class SelectPaymentMethodDialogFragmentSetupCardListSwipeHandlerClosure2(private val headerView: View) : (RecyclerView.ViewHolder) -> Boolean {

    override fun invoke(viewHolder: RecyclerView.ViewHolder): Boolean {
        return viewHolder.itemView != headerView
    }
}
