/*
 * Declares the customer account endpoints as Retrofit calls, each returning an RxJava Single of
 * the raw Response, so callers can read the HTTP status and error bodies. Login, session, password
 * change and profile calls yield a User. Logout, password reset, card and address removal and
 * device token calls return an unparsed ResponseBody.
 */
package com.zalrofen.services.api.interfaces

import com.zalrofen.models.Address
import com.zalrofen.models.Authentication
import com.zalrofen.models.DeviceToken
import com.zalrofen.models.PaginationOrderHistory
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.User
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface SharedCustomerInterface {

    @POST("auth/login")
    fun login(@Body authentication: Authentication): Single<Response<User>>

    /**
     * No credentials go in the request, so the User returned rests on whatever session the request
     * carries.
     */
    @GET("auth/session")
    fun loginWithSession(): Single<Response<User>>

    @POST("auth/logout")
    fun logout(): Single<Response<ResponseBody>>

    @POST("auth/password/reset")
    fun resetPassword(@Body authentication: Authentication): Single<Response<ResponseBody>>

    @POST("auth/password/change")
    fun changePassword(@Body authentication: Authentication): Single<Response<User>>

    @POST("customers")
    fun signUp(@Body user: User): Single<Response<User>>

    @GET("customers/me")
    fun getMyProfile(): Single<Response<User>>

    @PATCH("customers/{userId}")
    fun updateProfile(@Path("userId") userId: String, @Body user: User): Single<Response<User>>

    /**
     * The notification settings are sent as a whole User body with PUT to their own sub-resource.
     */
    @PUT("customers/{userId}/notifications")
    fun updateNotification(@Path("userId") userId: String, @Body user: User): Single<Response<User>>

    @POST("customers/{userId}/cards")
    fun addCreditCard(@Path("userId") userId: String, @Body card: PaymentMethod): Single<Response<PaymentMethod>>

    /**
     * Both ids fill path segments, and success carries no parsed body.
     */
    @DELETE("customers/{userId}/cards/{cardId}")
    fun removeCreditCard(
        @Path("userId") userId: String,
        @Path("cardId") cardId: String
    ): Single<Response<ResponseBody>>

    @POST("customers/{userId}/addresses")
    fun addDeliveryAddress(@Path("userId") userId: String, @Body address: Address): Single<Response<Address>>

    /**
     * The PUT sends the whole address for the id in the path.
     */
    @PUT("customers/{userId}/addresses/{addressId}")
    fun updateDeliveryAddress(
        @Path("userId") userId: String,
        @Path("addressId") addressId: String,
        @Body address: Address
    ): Single<Response<Address>>

    @DELETE("customers/{userId}/addresses/{addressId}")
    fun removeDeliveryAddress(
        @Path("userId") userId: String,
        @Path("addressId") addressId: String
    ): Single<Response<ResponseBody>>

    /**
     * Each map entry becomes a query parameter, such as paging values. JvmSuppressWildcards keeps
     * the Java signature as Map<String, Object> instead of a wildcard value type.
     */
    @GET("customers/me/orders")
    fun getOrderHistory(@QueryMap query: Map<String, @JvmSuppressWildcards Any>): Single<Response<PaginationOrderHistory>>

    /**
     * Unlike the customers routes, this one has no user id in the path.
     */
    @PUT("devices")
    fun updateDeviceToken(@Body deviceToken: DeviceToken): Single<Response<ResponseBody>>
}
