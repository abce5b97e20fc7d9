/*
 * Requests one location from the first enabled provider, trying network before GPS, and calls back
 * at most once. A done flag shared through the listener's finish gates the three outcomes: a fix,
 * the provider being disabled, or the timeout. Each outcome also cancels the pending timeout and
 * removes the listener.
 */
package com.zalrofen.services.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/** One location fix from Android's location service (the caller holds the permission). */
object LocationProvider {
    private const val TIMEOUT_MS = 10_000L

    /** Calls back once: with the fix, or, after a timeout, with the last known location if any. */
    @SuppressLint("MissingPermission")
    fun requestSingleUpdate(context: Context, callback: (success: Boolean, location: Location?) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { manager?.isProviderEnabled(it) == true }
        // With no location service or no enabled provider, it fails at once, before returning.
        if (manager == null || provider == null) return callback(false, null)

        // The timeout and the updates both run on the main looper, so finish and done are used
        // from one thread.
        val handler = Handler(Looper.getMainLooper())
        var done = false
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = finish(true, location)
            override fun onProviderDisabled(provider: String) = finish(false, null)
            override fun onProviderEnabled(provider: String) {}
            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            fun finish(success: Boolean, location: Location?) {
                if (done) return
                done = true
                handler.removeCallbacksAndMessages(null)
                manager.removeUpdates(this)
                callback(success, location)
            }
        }
        try {
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // After TIMEOUT_MS it reports the last known location, with success only if one
            // exists.
            handler.postDelayed({
                val last = manager.getLastKnownLocation(provider)
                listener.finish(last != null, last)
            }, TIMEOUT_MS)
        } catch (e: SecurityException) {
            // A missing permission makes the request throw, and the callback then reports failure.
            listener.finish(false, null)
        }
    }
}
