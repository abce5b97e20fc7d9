/*
 * Declares restaurant and order endpoints as Retrofit calls returning RxJava Singles of raw
 * Responses. They cover a restaurant's detail and menu, a company's sample menu, delivery-range
 * checks, and cart validation and order submission.
 */
package com.zalrofen.services.api.interfaces

import com.zalrofen.models.Address
import com.zalrofen.models.DeliveryArea
import com.zalrofen.models.Order
import com.zalrofen.models.Restaurant
import com.zalrofen.models.RestaurantMenu
import com.zalrofen.models.ShoppingCart
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SharedRestaurantInterface {

    @GET("restaurants/{restaurantId}")
    fun getRestaurantDetail(@Path("restaurantId") restaurantId: String): Single<Response<Restaurant>>

    /**
     * The menu returned depends on the time sent as the when query parameter.
     */
    @GET("restaurants/{restaurantId}/menu")
    fun getRestaurantMenu(
        @Path("restaurantId") restaurantId: String,
        @Query("when") menuTime: String
    ): Single<Response<RestaurantMenu>>

    @GET("companies/{companyId}/sample-menu")
    fun getRestaurantSampleMenu(@Path("companyId") companyId: String): Single<Response<RestaurantMenu>>

    /**
     * The address goes in the body, and the DeliveryArea reply holds the outcome of the range
     * check.
     */
    @POST("restaurants/{restaurantId}/delivery-range")
    fun validateDeliveryRange(
        @Path("restaurantId") restaurantId: String,
        @Body address: Address
    ): Single<Response<DeliveryArea>>

    /**
     * Validation posts the cart and gets a cart back, while submitOrder posts the same body type
     * and gets an Order.
     */
    @POST("orders/validate")
    fun validateOrder(@Body shoppingCart: ShoppingCart): Single<Response<ShoppingCart>>

    @POST("orders")
    fun submitOrder(@Body shoppingCart: ShoppingCart): Single<Response<Order>>

    @GET("orders/{orderId}")
    fun getOrderDetail(@Path("orderId") orderId: String): Single<Response<Order>>
}
