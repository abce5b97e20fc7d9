/*
 * Builds a segmented control from a horizontal row of equal-width TextViews, one per map entry.
 * `addToggles` rebuilds the children and the `values` list in the same order, so a child's index,
 * its label and its value line up. A tap runs `checkToggle`, which updates `currentSelection` and
 * the backgrounds, and then reports that index's value to the listener.
 */
package com.zalrofen.services.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A segmented control: one toggle per label, in the order given; the checked toggle's value is
 * `currentSelection`. A tap checks a toggle and reports its value; `checkToggle` does not report.
 */
class CustomSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Index-aligned with the child views; the click listeners read it by index.
     */
    private var values = listOf<String>()
    private var onToggleChange: ((value: String) -> Unit)? = null

    var currentSelection: String? = null
        private set

    init {
        orientation = HORIZONTAL
        background = GradientDrawable().apply {
            // The radius is given in dp and converted to px.
            cornerRadius = CORNER_RADIUS * resources.displayMetrics.density
            setColor(Color.parseColor("#EEEEEE"))
        }
    }

    /** label to value */
    fun addToggles(toggles: Map<String, String>) {
        removeAllViews()
        // Labels and values both come from the map's iteration order, so the map must keep its
        // entries in display order.
        values = toggles.values.toList()
        toggles.keys.forEachIndexed { index, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                val padding = (PADDING * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    checkToggle(index)
                    // Does nothing when no listener is set.
                    onToggleChange?.invoke(values[index])
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun checkToggle(index: Int) {
        // An out-of-range index clears the selection and leaves no toggle selected.
        currentSelection = values.getOrNull(index)
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).apply {
                isSelected = i == index
                background = if (isSelected) GradientDrawable().apply {
                    cornerRadius = CORNER_RADIUS * resources.displayMetrics.density
                    setColor(Color.WHITE)
                } else null
            }
        }
    }

    /** Makes a toggle unusable and lets the caller restyle it. */
    fun disableToggle(index: Int, style: (TextView) -> Unit) {
        (getChildAt(index) as? TextView)?.apply {
            isEnabled = false
            style(this)
        }
    }

    fun setOnToggleChangeListener(listener: (value: String) -> Unit) {
        onToggleChange = listener
    }

    private companion object {
        const val CORNER_RADIUS = 8f
        const val PADDING = 10f
    }
}
