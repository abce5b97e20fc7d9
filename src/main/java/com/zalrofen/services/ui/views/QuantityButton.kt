/*
 * A row of a minus button, a value label and a plus button holding one integer within an IntRange,
 * 1..99 by default. Taps go through step, which changes the value only if the result stays in
 * range and then reports it. setCurrentValue and setQuantityRange clamp without notifying the
 * listener. show refreshes the label and disables each button at its end of the range.
 */
package com.zalrofen.services.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A "− n +" stepper kept within its range; taps report the new value.
 */
class QuantityButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * The click lambdas run only after construction, when value and plus exist.
     */
    private val minus = button("−") { step(-1) }
    private val value = TextView(context).apply { gravity = Gravity.CENTER }
    private val plus = button("+") { step(1) }
    private var range = 1..99
    private var current = 1
    private var onValueChange: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(minus)
        addView(value, LayoutParams((MIN_WIDTH * resources.displayMetrics.density).toInt(), LayoutParams.WRAP_CONTENT))
        addView(plus)
        show()
    }

    fun setQuantityRange(range: IntRange) {
        this.range = range
        setCurrentValue(current)
    }

    fun setOnValueChangeListener(listener: (Int) -> Unit) {
        onValueChange = listener
    }

    fun getCurrentValue(): Int = current

    fun setCurrentValue(value: Int) {
        // Clamps into the range; with range 1..10, a value of 15 becomes 10.
        current = value.coerceIn(range)
        show()
    }

    private fun step(by: Int) {
        // With range 1..5 and current 5, a tap on plus changes nothing and fires no callback.
        if (current + by !in range) return
        setCurrentValue(current + by)
        onValueChange?.invoke(current)
    }

    private fun show() {
        value.text = current.toString()
        minus.isEnabled = current > range.first
        plus.isEnabled = current < range.last
    }

    private fun button(text: String, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 20f
        // A quarter of MIN_WIDTH, so 10 dp on each side.
        val padding = (MIN_WIDTH / 4 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        setOnClickListener { onClick() }
    }

    private companion object {
        const val MIN_WIDTH = 40f
    }
}
