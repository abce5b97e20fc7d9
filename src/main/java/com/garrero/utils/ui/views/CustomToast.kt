/*
 * Shows a short-lived message bubble over an anchor view. The constructor inflates the layout,
 * adds it to the parent at zero scale over the anchor, and puts a touch listener on the parent.
 * show() grows the bubble to full size in 200 ms, then has the main looper run dismiss() after
 * duration milliseconds. dismiss() removes the parent's touch listener, fades the bubble out, and
 * then removes it from the parent.
 */
package com.garrero.utils.ui.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import com.garrero.R

class CustomToast(
        context: Context, message: String, anchorView: View, parentView: ViewGroup, duration: Long = 3000
) {
    internal lateinit var toastLayout: View
    internal var parentView: ViewGroup
    private var anchorView: View
    internal var duration: Long

    /**
     * Any press on the parent dismisses the toast. The press is consumed only when it falls
     * outside the toast's bounds, so presses inside it pass on.
     */
    private val touchListener = View.OnTouchListener { targetView, event ->
        val rx = event.x
        val ry = event.y
        return@OnTouchListener when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dismiss()
                !isViewContains(toastLayout, rx, ry)
            }
            else -> false
        }
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        toastLayout = inflater.inflate(R.layout.view_toast_message, null)
        this.parentView = parentView
        this.anchorView = anchorView
        this.duration = duration

        init(message)
    }

    fun init(message: String) {
        toastLayout.findViewById<TextView>(R.id.toast_text)?.text = message

        toastLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)

        // The bubble starts collapsed so that show() can grow it, since scaleXBy(1f) takes the
        // scale from 0 to 1.
        toastLayout.scaleY = 0f
        toastLayout.scaleX = 0f
        parentView.addView(toastLayout)
        // This is set after addView because a layout inflated with a null root has no layout
        // params until the parent supplies them.
        toastLayout.layoutParams.width = anchorView.width
        toastLayout.x = location[0].toFloat()
        // The top edge sits at the anchor's vertical middle, so an anchor at screen y 400 with
        // height 100 puts it at 450.
        toastLayout.y = (location[1] + anchorView.height / 2).toFloat()

        parentView.setOnTouchListener(touchListener)
    }

    fun dismiss() {
        parentView.setOnTouchListener(null)
        toastLayout.animate().alphaBy(-1f).setDuration(200).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {
            parentView.removeViewInLayout(toastLayout)
        }.start()
    }

    fun show() {
        toastLayout.animate().scaleYBy(1f).scaleXBy(1f).setDuration(200).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                dismiss()
            }, duration)

        }.start()

    }

    private fun isViewContains(view: View, rx: Float, ry: Float): Boolean {
        val l = IntArray(2)
        view.getLocationOnScreen(l)
        val x = l[0]
        val y = l[1]
        val w = view.width
        val h = view.height

        return !(rx < x || rx > x + w || ry < y || ry > y + h)
    }
}
