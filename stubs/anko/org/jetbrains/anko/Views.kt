// Stand-in for Anko's view properties (org.jetbrains.anko), written from the app's calls.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

/**
 * Reading throws UnsupportedOperationException here, where Anko throws its AnkoException.
 */
var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(value) = setBackgroundColor(value)

var TextView.textAppearance: Int
    get() = throw UnsupportedOperationException("textAppearance has no getter")
    set(value) = TextViewCompat.setTextAppearance(this, value)
