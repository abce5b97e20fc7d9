/*
 * Reacts to a ServerResponse observed by the splash screen. A successful response is left alone. A
 * missing network or a gateway timeout shows a blocking retry modal that fetches the company
 * again. Any other failure shows the out-of-service state.
 */
package com.garrero.application

import androidx.lifecycle.Observer
import com.garrero.R
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.api.managers.ApiManager
import java.net.HttpURLConnection

class SplashActivitySetupViewModelsClosure3(private val activity: SplashActivity) : Observer<ServerResponse> {
    override fun onChanged(t: ServerResponse?) {
        when {
            // Both the response and its isSuccessful flag are force-unwrapped, so a null response
            // or a null flag throws here instead of reaching a branch.
            t!!.isSuccessful!! -> {
                //  If a successful response, do nothing.
            }

            t.statusCode == ApiManager.NO_NETWORK ||
                    t.statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                val title = activity.getString(R.string.no_internet_title)
                val body = activity.getString(R.string.no_internet_body)
                val primaryButtonLabel = activity.getString(R.string.try_again)

                ModalUtils.displayInfoModal(
                    context = activity,
                    title = title,
                    message = body,
                    button_1_text = primaryButtonLabel,
                    button_1_method = {
                        activity.companyViewModel.fetchCompany()
                    },
                    isDismissable = false)
            }

            else -> {   //  Any other type of error.
                activity.displayOutOfService()
            }
        }
    }
}
