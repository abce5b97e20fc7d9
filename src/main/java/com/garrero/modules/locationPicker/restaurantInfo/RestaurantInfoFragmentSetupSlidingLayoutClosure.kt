package com.garrero.modules.locationPicker.restaurantInfo

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.sothree.slidinguppanel.ScrollableViewHelper

/**
 * Reports how far the panel's inner content is scrolled. Zero lets the panel take the drag.
 */
class RestaurantInfoFragmentSetupSlidingLayoutClosure: ScrollableViewHelper() {
    override fun getScrollableViewScrollPosition(scrollableView: View?, isSlidingUp: Boolean): Int {
        when(scrollableView) {
            is ViewPager -> {
                if (isSlidingUp) {
                    // Assume since the owner of SlidingUpPanel is responsible for passing in the correct
                    // view to scroll, we only need to cover the case when we are scrolling inside the fragment.
                    val recyclerView = scrollableView.getChildAt(scrollableView.currentItem) as? RecyclerView
                    // A page that is not a RecyclerView with a LinearLayoutManager reports 1, as
                    // if scrolled.
                    val linearLayoutManager = recyclerView?.layoutManager as? LinearLayoutManager
                    // Prevent scrolling if startPosition is more than 0 (background will still scroll though)
                    return if ((linearLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 1) > 0) { 1 } else { 0 }
                }
                else {
                    // Distance left below the viewport. For example, child bottom 1200, height 800
                    // and scrollY 400 give 0, meaning the end is reached.
                    return scrollableView.getChildAt(0).bottom - (scrollableView.height + scrollableView.scrollY)
                }
            }
        }
        // Any other view reports 0.
        return 0
    }
}
