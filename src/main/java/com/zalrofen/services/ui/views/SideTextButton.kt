/*
 * A clickable FrameLayout with two labels, one pinned to the start edge and one to the end edge,
 * both vertically centred. The left label starts with the layout's android:text, and the setters
 * can replace either label later.
 */
package com.zalrofen.services.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A button with one label at its left (the tag's `android:text`) and one at its right.
 */
class SideTextButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val leftText = TextView(context)
    private val rightText = TextView(context)

    init {
        isClickable = true
        // Reads only android:text from the XML attributes; recycle releases the TypedArray after
        // the value is read.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            leftText.text = getText(0)
            recycle()
        }
        addView(leftText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(rightText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun setLeftText(text: String) {
        leftText.text = text
    }

    fun setRightText(text: String) {
        rightText.text = text
    }
}
