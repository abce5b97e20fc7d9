@file:JvmName("NavigationUtilsKt")

package com.garrero.utils.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import timber.log.Timber

/**
 * Restrict application crash on getBackStackEntry, returns null when the entry can't be found
 */
fun NavController.safeGetBackStackEntry(destinationId: Int): NavBackStackEntry? {
    return try {
        this.getBackStackEntry(destinationId)
    } catch (e: Exception) {
        Timber.e(e)
        null
    }
}
