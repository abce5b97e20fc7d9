/*
 * Wraps the Google Pay payments client and reports results through two RxJava PublishSubjects.
 * checkGooglePayAvailability emits on googlePayAvailabilityObserver. requestPaymentData extends
 * the same base JSON with Stripe tokenization and the total, then opens the payment sheet. The
 * activity must pass its result to onActivityResult, which emits on googleDataObserver.
 * PublishSubjects do not replay, so subscribers must be attached before the calls.
 */
package com.zalrofen.services.utils

import android.app.Activity
import android.content.Intent
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.stripe.android.PaymentConfiguration
import com.zalrofen.models.GooglePayData
import io.reactivex.subjects.PublishSubject
import org.json.JSONObject
import java.util.Locale

/**
 * onActivityResult sets exactly one of data or error.
 */
class GooglePayResult(val data: GooglePayData?, val error: Throwable?)

/** Google Pay: whether it is ready to pay, and the payment data it returns. */
class GooglePayUtil(private val activity: Activity, isProduction: Boolean, val currencyCode: String) {
    /**
     * isProduction chooses the production or the test environment.
     */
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
            // A failed task and a result that is not true both emit false.
            googlePayAvailabilityObserver.onNext(it.isSuccessful && it.result == true)
        }
    }

    /** Opens Google Pay's payment sheet for [totalPrice]; its answer comes back through [onActivityResult]. */
    fun requestPaymentData(totalPrice: Double) {
        val request = JSONObject(READY_TO_PAY_REQUEST).apply {
            // Adds Stripe tokenization to the first card method, using the publishable key from
            // Stripe's PaymentConfiguration.
            getJSONArray("allowedPaymentMethods").getJSONObject(0).put("tokenizationSpecification", JSONObject()
                .put("type", "PAYMENT_GATEWAY").put("parameters", JSONObject().put("gateway", "stripe")
                    .put("stripe:version", "2018-10-31")
                    .put("stripe:publishableKey", PaymentConfiguration.getInstance(activity).publishableKey)))
            // Locale.US fixes a dot decimal separator with two places; for example, 12.5 becomes
            // "12.50".
            put("transactionInfo", JSONObject().put("totalPrice", String.format(Locale.US, "%.2f", totalPrice))
                .put("totalPriceStatus", "FINAL").put("currencyCode", currencyCode))
        }
        // resolveTask shows the sheet under LOAD_PAYMENT_DATA_REQUEST_CODE, and the answer arrives
        // in the activity's onActivityResult.
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(request.toString())),
            activity, LOAD_PAYMENT_DATA_REQUEST_CODE)
    }

    /** Google Pay's answer: its payment data, or its error; cancelled gives nothing. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are left for other handlers.
        if (requestCode != LOAD_PAYMENT_DATA_REQUEST_CODE) return
        when (resultCode) {
            // If the intent carries no payment data, nothing is emitted; cancellation and other
            // result codes also emit nothing.
            Activity.RESULT_OK -> data?.let { PaymentData.getFromIntent(it) }?.let {
                googleDataObserver.onNext(GooglePayResult(JSONObject(it.toJson()), null))
            }
            AutoResolveHelper.RESULT_ERROR ->
                googleDataObserver.onNext(GooglePayResult(null, IllegalStateException("Google Pay could not load the payment data")))
        }
    }

    companion object {
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 991
        /**
         * Base request: API version 2.0, card payments with both auth methods and four networks.
         * It is used as-is for the ready check.
         */
        private const val READY_TO_PAY_REQUEST = """{"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"CARD",""" +
            """"parameters":{"allowedAuthMethods":["PAN_ONLY","CRYPTOGRAM_3DS"],"allowedCardNetworks":["AMEX","DISCOVER","MASTERCARD","VISA"]}}]}"""
    }
}
