package com.zalrofen.services.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Each call throws ActivityNotFoundException when no app handles the intent. No new-task flag is
 * set, so the context must be an Activity.
 */
object ApplicationUtils {
    /** Opens the dialer on the number. */
    fun callIntent(context: Context, phoneNumber: String) =
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))

    fun openBrowser(context: Context, url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Opens a maps app on the place, labelled, for directions. */
    fun callGoogleMaps(context: Context, latitude: Double, longitude: Double, label: String) =
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(label)})"))
        )
}
