package com.zalrofen.services.ui.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose left drawable stays beside the first line instead of the middle of the text.
 */
class TextViewTopLeft @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        compoundDrawables[0]?.let {
            // TextView centres the drawable in the text height; move it up to the first line
            val offset = (lineHeight - (height - compoundPaddingTop - compoundPaddingBottom)) / 2
            it.setBounds(0, offset, it.intrinsicWidth, offset + it.intrinsicHeight)
        }
        super.onDraw(canvas)
    }
}
