/*
 * Builds each ViewPager page in code as a vertical RecyclerView that lists the displayHours of
 * list[position]. The page is added to the container on instantiate and removed on destroy.
 */
package com.garrero.modules.locationPicker.restaurantInfo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zalrofen.models.FulfilmentDelivery
import com.zalrofen.models.Hour
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview

// One page of weekly hours per fulfilment (pickup, delivery)
class PickupDeliveryHoursAdapter(private val context: Context, private val list: ArrayList<FulfilmentDelivery>) : PagerAdapter() {

    override fun getCount(): Int = list.size

    /**
     * The page view itself is the key object that instantiateItem returns, so comparing identity
     * is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A null displayHours gives an empty page rather than failing.
        val hours = list[position].displayHours ?: emptyList()
        val page = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = NonPaginatedAdapterRecylerview<Hour>(context, null, FulfilmentDisplayHoursView::class).apply { updateList(hours) }
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
