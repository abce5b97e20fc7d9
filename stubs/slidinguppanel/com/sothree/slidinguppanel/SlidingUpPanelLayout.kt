// Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel), written from the app's calls:
// child 0 is the main content, child 1 the panel, which shows panelHeight when COLLAPSED and its full
// height when EXPANDED; dragging the panel moves it, and a fling or half-way release settles it.
package com.sothree.slidinguppanel

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.children
import androidx.customview.widget.ViewDragHelper
import androidx.viewpager.widget.ViewPager

class SlidingUpPanelLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    /**
     * There are only two states; the library's PanelState also has ANCHORED, HIDDEN and DRAGGING,
     * and reports DRAGGING while the panel moves, which this panelState never does.
     */
    enum class PanelState { EXPANDED, COLLAPSED }

    /**
     * This starts at 0, where the library defaults to 68 dp.
     */
    var panelHeight = 0
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Setting the state moves the panel there at the next layout, where the library slides it over
     * smoothly once laid out.
     */
    var panelState = PanelState.COLLAPSED
        set(value) {
            field = value
            requestLayout()
        }

    private var scrollableViewHelper = ScrollableViewHelper()
    private var downY = 0f
    private val panel get() = getChildAt(1)
    private val collapsedTop get() = height - panelHeight
    private val expandedTop get() = (height - (panel?.measuredHeight ?: 0)).coerceIn(0, collapsedTop)

    private val dragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = child === panel

        override fun getViewVerticalDragRange(child: View) = collapsedTop - expandedTop

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = top.coerceIn(expandedTop, collapsedTop)

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) =
            settle(if (yvel != 0f) yvel < 0 else releasedChild.top < (expandedTop + collapsedTop) / 2)
    })

    private fun settle(expand: Boolean) {
        panelState = if (expand) PanelState.EXPANDED else PanelState.COLLAPSED
        dragHelper.settleCapturedViewAt(0, if (expand) expandedTop else collapsedTop)
        invalidate()
    }

    fun setScrollableViewHelper(helper: ScrollableViewHelper) {
        scrollableViewHelper = helper
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        getChildAt(0)?.measure(exactWidth, MeasureSpec.makeMeasureSpec((height - panelHeight).coerceAtLeast(0), MeasureSpec.EXACTLY))
        panel?.let { it.measure(exactWidth, getChildMeasureSpec(heightMeasureSpec, 0, it.layoutParams.height)) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        getChildAt(0)?.let { it.layout(0, 0, it.measuredWidth, it.measuredHeight) }
        val panel = panel ?: return
        val top = when {
            dragHelper.viewDragState != ViewDragHelper.STATE_IDLE -> panel.top
            panelState == PanelState.EXPANDED -> expandedTop
            else -> collapsedTop
        }
        panel.layout(0, top, panel.measuredWidth, top + panel.measuredHeight)
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation()
    }

    // Finger down over a scrolled list, or up over an expanded panel: the list scrolls, the panel stays.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        val dy = ev.y - downY
        val toContent = if (dy > 0) {
            scrollableViewHelper.getScrollableViewScrollPosition(panel?.let { scrollableView(it) }, true) > 0
        } else {
            dy < 0 && panelState == PanelState.EXPANDED
        }
        if (toContent) {
            dragHelper.cancel()
            return false
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        dragHelper.processTouchEvent(ev)
        return true
    }

    private fun scrollableView(view: View): View? =
        if (view is ViewPager || view is ScrollView || view is NestedScrollingChild) view
        else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { scrollableView(it) }
}
