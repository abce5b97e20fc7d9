package com.zalrofen.services.ui.listeners

import android.view.View

/**
 * Click events of the items of the zalrofen adapters; `position` is the adapter position.
 */
interface AdapterClickListener {
    fun onClick(v: View, position: Int)

    fun onSecondaryClick(v: View, position: Int) {}

    /** Lets a holder ask its screen to refresh what depends on the item (e.g. a price). */
    fun updateItemView(itemView: View, vararg data: Any?) {}
}
