/*
 * Turns failed server responses into modals for the checkout fragment, while successful ones pass
 * through untouched. A failure is sorted first by response.type, then by statusCode, and each
 * branch decides whether to close the loading modal and whether to offer a retry that calls
 * placeOrder or fetchNextPaymentStatus.
 */
package com.garrero.modules.checkout

import androidx.lifecycle.Observer
import com.garrero.R
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.api.managers.ApiManager

internal class CheckoutFragmentSetupViewModelsClosure5<T>(
    private val fragment: CheckoutFragment
) : Observer<ServerResponse> {
    override fun onChanged(response: ServerResponse) {
        // The !! throws if isSuccessful is null, so every response must carry that flag.
        if (!response.isSuccessful!!) {
            when (response.type) {
                6 -> {
                    // Closed before any status check, so every outcome of this branch starts with
                    // no loading modal.
                    ModalUtils.dismissLoadingModal()
                    when (response.statusCode) {
                        504 /* Timeout */ -> {
                            // A 504 gets no retry button; the fragment's showUnknownOrderStatus
                            // handles it instead.
                            fragment.showUnknownOrderStatus()
                        }
                        ApiManager.NO_NETWORK -> {
                            // Try again calls placeOrder on the fragment.
                            ModalUtils.displayInfoModal(
                                fragment.requireContext(),
                                fragment.getString(R.string.no_internet_title),
                                fragment.getString(R.string.no_internet_body),
                                null,
                                fragment.getString(R.string.try_again),
                                { fragment.placeOrder() },
                                null,
                                null,
                                false
                            )
                        }
                        else -> {
                            // A null reason becomes an empty body, leaving just the OK button.
                            ModalUtils.displayInfoModal(
                                fragment.requireContext(),
                                null,
                                response.reason ?: "",
                                null,
                                fragment.getString(R.string.ok)
                            )
                        }
                    }
                }
                // This branch leaves the loading modal open, and any status other than 504 or
                // NO_NETWORK shows nothing.
                14 -> {
                    when (response.statusCode) {
                        504, ApiManager.NO_NETWORK -> {
                            // Unlike type 6, a 504 here is handled like a lost connection, and
                            // retry calls fetchNextPaymentStatus.
                            ModalUtils.displayInfoModal(
                                fragment.requireContext(),
                                fragment.getString(R.string.no_internet_title),
                                fragment.getString(R.string.no_internet_body),
                                null,
                                fragment.getString(R.string.try_again),
                                { fragment.fetchNextPaymentStatus() },
                                null,
                                null,
                                false
                            )
                        }
                    }
                }
                else -> {
                    // Every other type dismisses loading and shows the reason with an OK button.
                    ModalUtils.dismissLoadingModal()
                    ModalUtils.displayInfoModal(
                        fragment.requireContext(),
                        null,
                        response.reason ?: "",
                        null,
                        fragment.getString(R.string.ok)
                    )
                }
            }
        }
    }
}
