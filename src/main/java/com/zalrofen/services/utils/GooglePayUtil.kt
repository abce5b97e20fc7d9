package com.zalrofen.services.utils

import android.app.Activity
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.zalrofen.models.GooglePayData
import io.reactivex.subjects.PublishSubject

class GooglePayResult(val data: GooglePayData?, val error: Throwable?)

/** Google Pay: whether it is ready to pay, and the payment data it returns. */
class GooglePayUtil(activity: Activity, isProduction: Boolean, val currencyCode: String) {
    private val paymentsClient = Wallet.getPaymentsClient(
        activity,
        Wallet.WalletOptions.Builder()
            .setEnvironment(if (isProduction) WalletConstants.ENVIRONMENT_PRODUCTION else WalletConstants.ENVIRONMENT_TEST)
            .build()
    )

    val googlePayAvailabilityObserver: PublishSubject<Boolean> = PublishSubject.create()
    val googleDataObserver: PublishSubject<GooglePayResult> = PublishSubject.create()

    fun checkGooglePayAvailability() {
        paymentsClient.isReadyToPay(IsReadyToPayRequest.fromJson(READY_TO_PAY_REQUEST)).addOnCompleteListener {
            googlePayAvailabilityObserver.onNext(it.isSuccessful && it.result == true)
        }
    }

    companion object {
        private const val READY_TO_PAY_REQUEST = """{"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"CARD",""" +
            """"parameters":{"allowedAuthMethods":["PAN_ONLY","CRYPTOGRAM_3DS"],"allowedCardNetworks":["AMEX","DISCOVER","MASTERCARD","VISA"]}}]}"""
    }
}
