/*
 * Accepts an HTTP response with a raw body as an RxJava Consumer, reading only its isSuccessful
 * flag.
 */
package com.garrero.viewModels

import io.reactivex.functions.Consumer
import okhttp3.ResponseBody
import retrofit2.Response

internal object CustomerViewModelLogoutClosure : Consumer<Response<ResponseBody>> {
    override fun accept(blankResponse: Response<ResponseBody>) {
        blankResponse.isSuccessful
    }

}
