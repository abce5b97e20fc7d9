/*
 * Observes server responses for the user confirmation fragment: on failure it closes the loading
 * modal and shows a non-cancelable dialog whose OK dismisses the fragment, then clears the shared
 * response.
 */
package com.garrero.modules.order.confirmation.user

import androidx.lifecycle.Observer

import com.garrero.R
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.ServerResponse

internal class UserConfirmationFragmentSetupViewModelsClosure3(private val fragment: UserConfirmationFragment) :
    Observer<ServerResponse> {

    override fun onChanged(response: ServerResponse) {
        // isSuccessful is nullable, so a null flag throws here.
        if (!response.isSuccessful!!) {
            ModalUtils.dismissLoadingModal()
            with(ModalUtils) {
                fragment.requireContext()
                    .displayInfoModal(
                        info = response.reason ?: "",
                        okay = fragment.getString(R.string.ok),
                        onOkay = { fragment.dismiss() },
                        cancelable = false
                    )
            }
        }
        // Runs for successes too, resetting the LiveData so a stale response isn't redelivered.
        fragment.orderViewModel.serverResponse.postValue(null)
    }
}
