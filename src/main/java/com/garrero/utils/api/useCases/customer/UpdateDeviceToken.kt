/*
 * Stamps a device token with a fixed target id and the app's company id, then sends it through the
 * customer API and returns the raw response Single.
 */
package com.garrero.utils.api.useCases.customer

import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.api.API
import com.zalrofen.models.DeviceToken
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

object UpdateDeviceToken {

    fun execute(deviceToken: DeviceToken): Single<Response<ResponseBody>> {
        // The caller's object is changed in place, so any values it held here are overwritten.
        deviceToken.targetId = "6"
        deviceToken.companyId = MyApplication.appContext.getString(R.string.company_id)

        return API.customer.updateDeviceToken(deviceToken)
    }
}
