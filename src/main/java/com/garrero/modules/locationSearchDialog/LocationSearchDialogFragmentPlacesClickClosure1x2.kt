/*
 * Logs the exception of a failed Play services task through Timber at error level.
 */
package com.garrero.modules.locationSearchDialog

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

internal object LocationSearchDialogFragmentPlacesClickClosure1x2 : OnFailureListener {
    override fun onFailure(error: Exception) {
        Timber.e(error)
    }
}
