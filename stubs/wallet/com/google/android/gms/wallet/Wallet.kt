// Stand-in for Google Pay (com.google.android.gms.wallet), written for the calls GooglePayUtil makes:
// this build has no Google Pay, so the client answers "not ready to pay" unless a test sets
// PaymentsClient.readyToPay; nothing is ever charged. Google Pay's payment sheet is another app's
// screen and is not rebuilt: AutoResolveHelper starts it for a result, as a phone would, with the
// PaymentData made from the request (its total, currency and a token of its gateway for this payment);
// the user's answer comes back as the activity's result.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

object Wallet {
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient(options.environment)

    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int) = apply { this.environment = environment }

            fun build() = WalletOptions(environment)
        }
    }
}

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}

class PaymentDataRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

class PaymentData internal constructor(private val json: String) {
    fun toJson() = json

    companion object {
        internal const val EXTRA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun getFromIntent(data: Intent): PaymentData? = data.getStringExtra(EXTRA)?.let(::PaymentData)
    }
}

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnSuccessListener {
            activity.startActivityForResult(Intent("com.google.android.gms.wallet.PAYMENT_SHEET").putExtra(PaymentData.EXTRA, it.toJson()), requestCode)
        }
    }
}

class PaymentsClient internal constructor(val environment: Int) {
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(readyToPay)

    /** The payment data for [request]: its total and currency, and a token of its gateway made for this payment. */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        val json = JSONObject(request.json)
        val gateway = json.getJSONArray("allowedPaymentMethods").getJSONObject(0)
            .getJSONObject("tokenizationSpecification").getJSONObject("parameters")
        val token = JSONObject().put("id", "tok_" + UUID.randomUUID().toString().replace("-", ""))
            .put("gateway", gateway.getString("gateway")).put("livemode", environment == WalletConstants.ENVIRONMENT_PRODUCTION)
        return Tasks.forResult(PaymentData(JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
            .put("transactionInfo", json.getJSONObject("transactionInfo"))
            .put("paymentMethodData", JSONObject().put("type", "CARD").put("tokenizationData",
                JSONObject().put("type", "PAYMENT_GATEWAY").put("token", token.toString()))).toString()))
    }

    companion object {
        @JvmStatic
        var readyToPay = false
    }
}
