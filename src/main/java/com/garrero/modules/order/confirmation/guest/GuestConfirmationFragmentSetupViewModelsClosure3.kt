/*
 * Observes server responses for the guest confirmation fragment: on failure it closes the loading
 * modal and shows a non-cancelable dialog whose OK dismisses the fragment, then clears the shared
 * response.
 */
package com.garrero.modules.order.confirmation.guest

import androidx.lifecycle.Observer

import com.garrero.R
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.ServerResponse

internal class GuestConfirmationFragmentSetupViewModelsClosure3(private val fragment: GuestConfirmationFragment) :
    Observer<ServerResponse> {

    override fun onChanged(response: ServerResponse) {
        // isSuccessful is nullable, so a null flag throws here.
        if (!response.isSuccessful!!) {
            ModalUtils.dismissLoadingModal()
            with(ModalUtils) {
                fragment.requireContext()
                    .displayInfoModal(
                        info = response.reason ?: "",
                        onOkay = { fragment.dismiss() },
                        okay = fragment.getString(R.string.ok),
                        cancelable = false
                    )
            }
        }
        // Runs for successes too, resetting the LiveData so a stale response isn't redelivered.
        fragment.orderViewModel.serverResponse.postValue(null)
    }
}
