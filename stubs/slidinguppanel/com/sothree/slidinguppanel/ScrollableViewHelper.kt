// Stand-in for SlidingUpPanel's ScrollableViewHelper (com.sothree.slidinguppanel), written from the
// app's calls: tells the panel whether its scrollable view is scrolled away from its start.
package com.sothree.slidinguppanel

import android.view.View

open class ScrollableViewHelper {
    open fun getScrollableViewScrollPosition(scrollableView: View?, isSlidingUp: Boolean): Int =
        if (scrollableView?.canScrollVertically(if (isSlidingUp) -1 else 1) == true) 1 else 0
}
