/*
 * Handles the splash screen's ServerResponse observation and keeps the startup chain moving. A
 * response of type 1 is checked for success, while every other non-null response goes straight to
 * fetching the company. Only a type 1 response that failed for lack of network or a gateway
 * timeout stops the chain, showing a non-dismissable modal whose retry button calls
 * loginWithSession again.
 */
package com.garrero.application

import androidx.lifecycle.Observer
import com.garrero.R
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.api.managers.ApiManager
import java.net.HttpURLConnection

class SplashActivitySetupViewModelsClosure7(private val activity: SplashActivity) : Observer<ServerResponse> {
    override fun onChanged(t: ServerResponse?) {
        // A null response is ignored, so no next step runs.
        t?.let {
            when (it.type) {
                1 -> {
                    when {
                        // isSuccessful is force-unwrapped, so a type 1 response with a null flag
                        // throws.
                        it.isSuccessful!! -> {
                            activity.companyViewModel.fetchCompany()    //  Continue to next task if successful.
                        }
                        it.statusCode == ApiManager.NO_NETWORK ||
                                it.statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                            val title = activity.getString(R.string.no_internet_title)
                            val body = activity.getString(R.string.no_internet_body)
                            val primaryButtonLabel = activity.getString(R.string.try_again)

                            // The retry button calls loginWithSession, not fetchCompany as the
                            // other branches do.
                            ModalUtils.displayInfoModal(
                                context = activity,
                                title = title,
                                message = body,
                                button_1_text = primaryButtonLabel,
                                button_1_method = {
                                    activity.customerViewModel.loginWithSession()
                                },
                                isDismissable = false)
                        }
                        else -> {   //  Continue to next call even on failure.
                            activity.companyViewModel.fetchCompany()
                        }
                    }
                }

                else -> {
                    activity.companyViewModel.fetchCompany()    //  Continue to next task by default.
                }
            }
        }
    }
}
