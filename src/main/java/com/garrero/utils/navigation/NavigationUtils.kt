/*
 * Builds navigation options and passes results between back-stack entries through their
 * SavedStateHandle. updatePreviousStackEntry or updateStackEntry writes a success flag and a data
 * array under two fixed keys on the target entry. When that entry is current again,
 * checkForSaveStateChanges reads both values, hands them to the callback and deletes them, so each
 * result is delivered once. safeGetBackStackEntry turns a missing destination into null.
 */
package com.garrero.utils.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.garrero.R
import timber.log.Timber

object NavigationUtils {
    private val ssSuccessStatusKey: String = "saveStateSuccessStatus"
    private val ssDataKey: String = "saveStateKey"

    /**
     * The defaults give a slide-from-right forward transition with its mirror on pop.
     * popUpInclusive only matters when popUpTo is given.
     */
    fun getNavOption(
        start: Int = R.anim.enter_from_right,
        end: Int = R.anim.exit_to_left,
        popEnter: Int = R.anim.enter_from_left,
        popExit: Int = R.anim.exit_to_right,
        popUpTo: Int? = null,
        popUpInclusive: Boolean = false
    ): NavOptions {
        val builder = NavOptions.Builder()
        builder.setEnterAnim(start)
        builder.setExitAnim(end)
        builder.setPopEnterAnim(popEnter)
        builder.setPopExitAnim(popExit)
        popUpTo?.let {
            builder.setPopUpTo(popUpTo, popUpInclusive)
        }
        return builder.build()
    }

    /**
     * Check if current entry has some event state, if yes notify caller & remove savedStateHandle
     */
    fun checkForSaveStateChanges(
        navController: NavController?,
        onResultReturned: (Boolean, Array<Any>) -> Unit
    ) {
        navController?.currentBackStackEntry?.apply {
            // This only acts when the controller's current destination is this entry's
            // destination, so nothing is read for an entry that is not on top.
            if (destination == navController.currentDestination) {
                savedStateHandle.apply {
                    val saveStateSuccessStatus: Boolean? = get(ssSuccessStatusKey)
                    val resultData: Array<Any>? = get(ssDataKey)
                    // Both keys must be set, otherwise nothing is reported or removed. For
                    // example, updatePreviousStackEntry(nav, true, "id", 5) later yields
                    // callback(true, ["id", 5]).
                    if (saveStateSuccessStatus != null && resultData != null) {
                        onResultReturned(saveStateSuccessStatus, resultData)
                        remove<Any>(ssSuccessStatusKey)
                        remove<Any>(ssDataKey)
                    }
                }
            }
        }
    }


    /**
     * Return result to previous fragment in backStack
     */
    fun updatePreviousStackEntry(navController: NavController?, successStatus: Boolean, vararg data: Any?) {
        // The vararg arrives as an array and is stored as one value, so a later write to the same
        // entry replaces the earlier result.
        navController?.previousBackStackEntry?.apply {
            savedStateHandle?.apply {
                set(ssSuccessStatusKey, successStatus)
                set(ssDataKey, data)
            }
        }
    }

    /**
     * Return result to specific fragment from backStack
     */
    fun updateStackEntry(stackEntry: NavBackStackEntry?, successStatus: Boolean, vararg data: Any?) {
        stackEntry?.apply {
            savedStateHandle?.apply {
                set(ssSuccessStatusKey, successStatus)
                set(ssDataKey, data)
            }
        }
    }
}

/**
 * Restrict application crash on getBackStackEntry, returns null when the entry can't be found
 */
fun NavController.safeGetBackStackEntry(destinationId: Int): NavBackStackEntry? {
    // getBackStackEntry throws when the destination is not on the back stack. The exception is
    // logged and null is returned instead.
    return try {
        this.getBackStackEntry(destinationId)
    } catch (e: Exception) {
        Timber.e(e)
        null
    }
}
