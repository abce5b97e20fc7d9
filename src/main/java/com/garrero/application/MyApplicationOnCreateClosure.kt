/*
 * A success callback that logs the received string token at error level through Timber.
 */
package com.garrero.application

import com.google.android.gms.tasks.OnSuccessListener
import timber.log.Timber

internal object MyApplicationOnCreateClosure : OnSuccessListener<String> {
    override fun onSuccess(token: String) {
        Timber.e("TOKEN -> $token")
    }
}
