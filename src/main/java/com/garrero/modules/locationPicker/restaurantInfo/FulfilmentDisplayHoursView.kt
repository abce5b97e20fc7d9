/*
 * Binds one Hour into a list row that shows the weekday name and its hours text, with both bold
 * when the hour matches today's day of week.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import android.view.View
import com.garrero.R
import com.zalrofen.models.Hour
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import kotlinx.android.synthetic.main.item_restaurant_info_hours.view.*
import org.jetbrains.anko.textAppearance

class FulfilmentDisplayHoursView(itemView: View,
                                 val itemListener: AdapterClickListener?)
  : BaseViewHolder<Hour>(itemView, itemListener) {

    companion object {
        const val layoutId = R.layout.item_restaurant_info_hours
    }

    override fun bind(item: Hour, position: Int) {

        // Both branches set both text views, so a recycled row never keeps bold styling from an
        // earlier binding.
        if (item.isTodayByDOW) {
            itemView.irih_weekday.textAppearance = R.style.Text_15_Bold
            itemView.irih_weekday_hours.textAppearance = R.style.Text_15_Bold
        } else {
            itemView.irih_weekday.textAppearance = R.style.Text_15_Regular
            itemView.irih_weekday_hours.textAppearance = R.style.Text_15_Regular
        }

        itemView.irih_weekday.text = item.dow.capitalize()


        itemView.irih_weekday_hours.text = item.getHours(itemView.context)

        // Three ranges allow three lines. An empty list falls back to one line, because a maxLines
        // of zero would show nothing.
        itemView.irih_weekday_hours.maxLines = if (item.ranges.size > 0) item.ranges.size else 1
    }
}
