/*
 * Caches one square bitmap per drawable id, drawing the drawable clipped to a circle the first
 * time that id is requested. Both methods are synchronized on the instance, so the map is never
 * changed by two threads at once. After recycle, the next request draws the bitmap again.
 */
package com.zalrofen.services.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/** Draws marker drawables into round bitmaps, once per drawable, for map markers. */
class MapMarkerFactory {
    private val bitmaps = HashMap<Int, Bitmap>()

    @Synchronized
    fun getRoundMarker(context: Context, @DrawableRes placeholder: Int): BitmapDescriptor {
        val bitmap = bitmaps.getOrPut(placeholder) {
            val drawable = ContextCompat.getDrawable(context, placeholder)!!
            // The side is the larger intrinsic dimension and at least 1, so a drawable with no
            // intrinsic size still yields a valid bitmap; a non-square drawable is stretched to
            // fill it.
            val size = maxOf(drawable.intrinsicWidth, drawable.intrinsicHeight, 1)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                canvas.clipPath(Path().apply { addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW) })
                drawable.setBounds(0, 0, size, size)
                drawable.draw(canvas)
            }
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    @Synchronized
    fun recycle() {
        // Recycled bitmaps cannot be drawn again, so the map is cleared and the next call rebuilds
        // them.
        bitmaps.values.forEach { it.recycle() }
        bitmaps.clear()
    }
}
