package com.zalrofen.services.extensions

import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

private const val SAFE_CLICK_INTERVAL = 1000L

/** A click listener that ignores the clicks coming within a second of the last handled one; null clears it. */
fun View.setOnSafeClickListener(listener: ((View) -> Unit)?) {
    if (listener == null) {
        setOnClickListener(null)
        return
    }
    var lastClick = -SAFE_CLICK_INTERVAL
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= SAFE_CLICK_INTERVAL) {
            lastClick = now
            listener(it)
        }
    }
}

/** dp to pixels. */
fun Float.convertToDp(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics)

@JvmName("dpToPixels")
fun convertToDp(value: Float, context: Context): Float = value.convertToDp(context)

/** sp to pixels. */
fun Float.convertToSp(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, context.resources.displayMetrics)

/** The height the view takes at its parent's width (or the screen's), measured before it is shown. */
fun View.getCalculatedHeight(): Int {
    val width = (parent as? View)?.width?.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
    measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    return measuredHeight
}

/** "$1,234.50", "-$2.00" */
fun Double.convertToCurrency(): String {
    val amount = Math.round(this * 100) / 100.0
    return (if (amount < 0) "-$" else "$") + DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(abs(amount))
}
