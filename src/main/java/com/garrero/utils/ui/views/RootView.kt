/*
 * A FrameLayout that saves the top system window inset under "statusH" and consumes the incoming
 * insets. With null insets it falls back to the FrameLayout handling.
 */
package com.garrero.utils.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout
import com.zalrofen.services.storage.SpStorage

class RootView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        return insets?.let {
            // Remember the status bar height once
            if (SpStorage.getIntKey(context, "statusH") == 0) {
                SpStorage.saveIntKey(context, "statusH", it.systemWindowInsetTop)
            }
            // Returns the insets with their system window part consumed.
            it.consumeSystemWindowInsets()
        } ?: run {
            super.onApplyWindowInsets(insets)
        }
    }
}
