package com.garrero.modules.checkout

import androidx.lifecycle.Observer
import com.garrero.R
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.api.managers.ApiManager
import com.zalrofen.services.extensions.convertDateToLocalDateTime

/**
 * Observes the current [ServerResponse] that is present within the restaurant view model.
 */
internal class CheckoutFragmentSetupViewModelsClosure9<T>(
    private val fragment: CheckoutFragment
) : Observer<ServerResponse> {

    /**
     * Handles the process of whenever the value of [ServerResponse] within
     * the restaurant view model has been assigned. Will check if the request was
     * successful and then will handle what to do based on the response code
     * set within the [ServerResponse].
     *
     * @param response the [ServerResponse] that was part of the request
     */
    override fun onChanged(response: ServerResponse) {
        // Check if the request was unsuccessful
        if (!response.isSuccessful!!) {
            // Dismiss any loading modal that might be being displayed
            ModalUtils.dismissLoadingModal()

            // The loading modal is dismissed once here, so every failure branch below opens its
            // modal with nothing else on screen.
            when (response.statusCode) {
                // A 504 is handled like no network. The modal cannot be dismissed, so the only way
                // out is the try-again action.
                ApiManager.NO_NETWORK, 504 -> {
                    // Show the lost/no internet connection modal
                    ModalUtils.displayInfoModal(fragment.requireContext(),
                        title = fragment.getString(R.string.no_internet_title),
                        message = fragment.getString(R.string.no_internet_body),
                        button_1_text = fragment.getString(R.string.try_again),
                        button_1_method = CheckoutFragmentSetupViewModelsClosure9x1(fragment),
                        isDismissable = false)
                }

                else -> {
                    // Verify the request type is to change the order option
                    if (response.type == 4) {
                        // Restore the order options from the cart
                        fragment.retrieveShoppingCart()?.let { cart ->
                            cart.orderOptions?.selectedTime = cart.cnWhen?.convertDateToLocalDateTime(
                                "yyyyMMddHHmm")
                            // The cart is put back to its stored values so the rejected change is
                            // undone. A missing fulfillment method falls back to pickup.
                            cart.orderOptions?.selectedDeliveryType = cart.fulfillmentMethod
                                ?: "pickup"
                            cart.orderOptions?.selectedAddress = cart.customer?.delivery?.address
                        }

                        // Show the popover to allow the customer to go back in order
                        // to update their desired time or change their order type
                        fragment.showMenuExpiredModal()
                    } else {
                        // If there is no reason, an empty message is shown with just the OK
                        // button.
                        ModalUtils.displayInfoModal(fragment.requireContext(),
                            message = response.reason ?: "",
                            button_1_text = fragment.getString(R.string.ok))
                    }
                }
            }
        } else {
            // Verify the request type is to change the order option
            if (response.type == 4) {
                // Allows us to validate if the schedule date and the order type
                // have been updated and how to proceed in order to attempt to
                // update those same values and validate its working
                fragment.validateForOrderOptionChange()
            }
        }

        // The response is cleared after every outcome so the same value is not handled twice.
        // postValue delivers the null later on the main thread.
        fragment.restaurantViewModel.serverResponse.postValue(null)
    }
}
