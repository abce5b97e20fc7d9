/*
 * Drives the order flow against the backend through RxJava: validating and submitting a cart,
 * reading one order once, after a delay or on a repeating timer, and paging order history. Every
 * request subscribes on the io scheduler and is handled on a new background thread, so results
 * reach the UI only through postValue on the LiveData fields. Cart results go to shoppingCart,
 * orders to orderConfirmation, cart items named by code 34002 errors to shoppingCartExpiredItems,
 * and status to serverResponse, tagged with a per-method number (5, 6, 14, 15). All subscriptions
 * share one CompositeDisposable that resetDisposable swaps out and onCleared disposes.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.api.API
import com.garrero.utils.api.useCases.customer.GetOrderHistory
import com.garrero.utils.api.useCases.restaurant.GetOrderDetail
import com.garrero.utils.api.useCases.restaurant.SubmitOrder
import com.garrero.utils.api.useCases.restaurant.ValidateOrder
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Order
import com.zalrofen.models.PaginationOrderHistory
import com.zalrofen.models.ServerResponse
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.api.MutableLiveDataNullable
import com.zalrofen.services.api.managers.ApiManager
import com.zalrofen.services.extensions.getErrors
import com.zalrofen.services.extensions.getModel
import com.zalrofen.services.storage.SpStorage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import timber.log.Timber

class OrderViewModel : ViewModel() {
    /**
     * Stays null until initiatePollingList fills it; nothing in this class takes values off it.
     */
    var orderPollingDelay: LinkedList<Long>? = null
    var shoppingCart: MutableLiveData<ShoppingCart> = MutableLiveData()
    /**
     * Posted only when a response names at least one missing item, so observers never receive an
     * empty list from this class.
     */
    var shoppingCartExpiredItems: MutableLiveData<ArrayList<ShoppingCartItem>> = MutableLiveData()
    var orderConfirmation: MutableLiveData<Order> = MutableLiveData()
    var orderHistory: MutableLiveData<PaginationOrderHistory> = MutableLiveData()
    var serverResponse = MutableLiveDataNullable<ServerResponse>()
    /**
     * Public and replaceable: resetDisposable assigns a new instance, so a reference kept from
     * before a reset points at a disposed composite.
     */
    var disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Holds the latest single order-detail request so the next one can remove it from the
     * composite before adding itself.
     */
    private var orderDetailRequest: Disposable? = null

    /**
     * Each call builds a new queue of seven values, 2, 2, 3, 3, 5, 5, 10, replacing any old queue
     * and whatever was already taken from it.
     */
    fun initiatePollingList() {
        orderPollingDelay = LinkedList(listOf(2L, 2L, 3L, 3L, 5L, 5L, 10L))
    }

    fun validateOrder(shoppingCart: ShoppingCart) {
        // Validate Shopping Cart
        disposable.add(
            ValidateOrder.execute(shoppingCart).subscribeOn(Schedulers.io()).observeOn(
                    Schedulers.newThread()
                ).subscribe({
                    // A 2xx with a null body still posts the success response but leaves
                    // shoppingCart unchanged.
                    if (it.isSuccessful) {
                        it.body()?.let {
                            updateShoppingCart(it)
                        }
                        serverResponse.postValue(ServerResponse(true, "", 5, statusCode = it.code()))
                    } else {
                        // A rejected cart can carry a full cart in its error body. When that
                        // parses, the cart is applied and no serverResponse is posted, so
                        // observers learn of the rejection only through shoppingCart and
                        // shoppingCartExpiredItems.
                        val shoppingCart = it.getModel(API.moshi, ShoppingCart::class.java)
                        if (shoppingCart != null)
                            updateShoppingCart(shoppingCart)
                        else
                            serverResponse.postValue(
                                ServerResponse(
                                    false,
                                    "Failed Because ${it.errorBody()?.string()}",
                                    5,
                                    statusCode = it.code()
                                )
                            )
                        Timber.e("${it.errorBody()}")
                    }
                }, {
                    // Transport failures post the exception message with tag 5 but no status code.
                    serverResponse.postValue(ServerResponse(false, it.message.toString(), 5))
                    Timber.e(it)
                })
        )
    }

    /**
     * Matches each code 34002 error's value against item ids in the current cart, or in
     * MemoryStorage's cart when the LiveData is empty. Example: an error with value "a7" and a
     * cart holding item "a7" yields [that item]. Because postValue is applied later on the main
     * thread, the lookup still reads the cart that was sent, not the incoming one.
     */
    private fun updateShoppingCart(shoppingCart: ShoppingCart) {
        val itemArrayList = ArrayList<ShoppingCartItem>()
        // "34002": cart item no longer available
        shoppingCart.errors?.filter { it.code == "34002" }
            ?.forEach { error ->
                val item = (this.shoppingCart.value ?: MemoryStorage.shoppingCart)
                    ?.items?.firstOrNull { item -> item.id == error.value }
                item?.let {
                    itemArrayList.add(item)
                }
            }
        if (itemArrayList.isNotEmpty()) shoppingCartExpiredItems.postValue(itemArrayList)
        // The incoming cart is posted even when no items expired.
        this.shoppingCart.postValue(shoppingCart)
    }

    /**
     * Same expired-item lookup as the cart overload, but the result goes to orderConfirmation. It
     * is reached only from submitOrder's non-5xx error branch.
     */
    private fun updateShoppingCart(order: Order) {
        val itemArrayList = ArrayList<ShoppingCartItem>()
        order.errors?.filter { it.code == "34002" }
            ?.forEach { error ->
                val item = (this.shoppingCart.value ?: MemoryStorage.shoppingCart)
                    ?.items?.firstOrNull { item -> item.id == error.value }
                item?.let {
                    itemArrayList.add(item)
                }
            }
        if (itemArrayList.isNotEmpty()) shoppingCartExpiredItems.postValue(itemArrayList)
        this.orderConfirmation.postValue(order)
    }

    /**
     * Branch order matters: NO_NETWORK and 504 are tested before the general 5xx check, so a 504
     * yields a message while a 503 yields the "Unknown" placeholder order.
     */
    fun submitOrder(shoppingCart: ShoppingCart) {

        disposable.add(
            SubmitOrder.execute(shoppingCart).subscribeOn(Schedulers.io()).observeOn(
                    Schedulers.newThread()
                ).subscribe({
                    if (it.isSuccessful) {
                        // remembered for the next start (HomeFragment)
                        SpStorage.saveStringKey(MyApplication.appContext, "fulfillmentKey", it.body()?.fulfillmentMethod ?: "")
                        orderConfirmation.postValue(it.body())
                        serverResponse.postValue(
                            ServerResponse(
                                true,
                                "",
                                6,
                                statusCode = it.code()
                            )
                        )
                    } else if (it.code() == ApiManager.NO_NETWORK || it.code() == 504) {
                        // Network loss and gateway timeout both post the submit-order error string
                        // with tag 6.
                        serverResponse.postValue(
                            ServerResponse(
                                false,
                                MyApplication.appContext.getString(R.string.something_went_wrong_submitorder),
                                6,
                                statusCode = it.code()
                            )
                        )
                    } else if (it.code() >= 500) {
                        // Other 5xx: no serverResponse is posted. Observers instead get an order
                        // whose status is "Unknown", and every running subscription, polling
                        // included, is disposed.
                        Timber.e("code : ${it.code()} -- ${it.errorBody()}")
                        orderConfirmation.postValue(Order().apply { status = "Unknown" })
                        resetDisposable()
                    } else {
                        // Any 4xx falls through here; a parsable order in the error body is sent
                        // through the expired-item lookup instead of being reported as a failure.
                        val order = it.getModel(API.moshi, Order::class.java)
                        if (order != null) {
                            updateShoppingCart(order)
                        } else {
                            serverResponse.postValue(
                                ServerResponse(
                                    false,
                                    MyApplication.appContext.getString(R.string.something_went_wrong_submitorder),
                                    6,
                                    statusCode = it.code()
                                )
                            )
                            Timber.e("${it.errorBody()}")
                        }
                    }
                }, {
                    serverResponse.postValue(
                        ServerResponse(
                            false,
                            MyApplication.appContext.getString(R.string.something_went_wrong_submitorder),
                            6
                        )
                    )
                    Timber.e(it)
                })
        )
    }

    /**
     * The delay, in seconds, postpones delivery of the response through Rx delay; with the default
     * 0 it passes straight through. All three failure paths post a placeholder to
     * orderConfirmation rather than a failure message.
     */
    fun getOrderPaymentStatus(orderId: String, delay: Long = 0) {
        disposable.add(
            GetOrderDetail.execute(orderId).delay(delay, TimeUnit.SECONDS).subscribeOn(
                    Schedulers.io()
                ).observeOn(Schedulers.newThread())
                .subscribe({
                    if (it.isSuccessful) {
                        orderConfirmation.postValue(it.body())
                        serverResponse.postValue(
                            ServerResponse(
                                true,
                                "",
                                14,
                                statusCode = it.code()
                            )
                        )
                    } else if (it.code() == ApiManager.NO_NETWORK || it.code() == 504) {
                        serverResponse.postValue(
                            ServerResponse(
                                false,
                                MyApplication.appContext.getString(R.string.something_went_wrong_submitorder),
                                14,
                                statusCode = it.code()
                            )
                        )
                    } else if (it.code() >= 500) {
                        Timber.e("code : ${it.code()} -- ${it.errorBody()}")
                        // The placeholder keeps the id of the last delivered order so observers
                        // can still tell which order it was, with an empty status.
                        orderConfirmation.postValue(Order().apply {
                            id = orderConfirmation.value?.id
                            status = ""
                        })
                        resetDisposable()
                    } else {
                        val order = it.getModel(API.moshi, Order::class.java)
                        if (order != null) {
                            // An error-body order without an id inherits the last delivered one,
                            // so later calls keep a usable id.
                            if (order.id == null)
                                order.id = orderConfirmation.value?.id
                            orderConfirmation.postValue(order)
                        } else {
                            // Unparsable error body: same empty-status placeholder as the 5xx
                            // path, and all subscriptions are disposed.
                            orderConfirmation.postValue(Order().apply {
                                id = orderConfirmation.value?.id
                                status = ""
                            })
                            resetDisposable()
                        }
                    }
                }, {
                    // Unlike the 5xx placeholders, this one carries no id.
                    orderConfirmation.postValue(Order().apply { status = "Unknown" })
                    Timber.e(it)
                })
        )
    }

    /**
     * Ticks first after 1000 ms and then every interval ms; for example, interval 5000 gives ticks
     * at 1 s, 6 s and 11 s. The timer runs until the composite is disposed by resetDisposable or
     * onCleared.
     */
    fun getOrderDetail(orderId: String, interval: Int) {
        disposable.add(
            Observable.interval(1000L, interval.toLong(), TimeUnit.MILLISECONDS).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribeOn(Schedulers.newThread()).subscribe({
                    // Ticks are observed on the main thread, but each one only starts a request
                    // that itself subscribes on io.
                    getOrderDetail(orderId)
                }, {
                    Timber.e(it)
                })
        )
    }

    fun getOrderDetail(orderId: String) {
        // each request replaces the last one (a poll's tick or a retry): no two overlap and the composite stays small
        orderDetailRequest?.let { disposable.remove(it) }
        // CompositeDisposable.remove also disposes the old request, so a slow earlier answer is
        // not delivered after a newer request begins.
        disposable.add(
            GetOrderDetail.execute(orderId).subscribeOn(Schedulers.io()).observeOn(
                    Schedulers.newThread()
                ).subscribe({
                    if (it.isSuccessful) {
                        orderConfirmation.postValue(it.body())
                        serverResponse.postValue(
                            ServerResponse(
                                true,
                                "",
                                14,
                                statusCode = it.code()
                            )
                        )
                    } else {
                        // Prefers the first message the server sent; if none can be parsed, falls
                        // back to the order-detail string resource.
                        val error = it.getErrors(API.moshi)?.firstOrNull()?.message
                            ?: MyApplication.appContext.getString(R.string.something_went_wrong_orderdetail)
                        serverResponse.postValue(
                            ServerResponse(
                                false,
                                error,
                                14,
                                statusCode = it.code()
                            )
                        )
                        Timber.e(error)
                    }
                }, {
                    serverResponse.postValue(ServerResponse(false, it.message.toString(), 14))
                    Timber.e(it)
                }).also { orderDetailRequest = it }
        )
    }

    /**
     * -- Observers: orderHistory, serverResponse
     */
    fun getOrderHistory(limit: Int, offset: Int) {
        disposable.add(
            GetOrderHistory.execute(limit, offset).subscribeOn(Schedulers.io()).observeOn(
                    Schedulers.newThread()
                ).subscribe({
                    // A successful response with a null body posts nothing to either LiveData.
                    if (it.isSuccessful) {
                        it.body()?.let {
                            orderHistory.postValue(it)
                        }
                    } else {
                        // The fixed text and tag 15 are posted for any non-2xx; the body is not
                        // read.
                        serverResponse.postValue(
                            ServerResponse(
                                false,
                                "Something went wrong.",
                                15,
                                statusCode = it.code()
                            )
                        )
                    }
                }, {
                    serverResponse.postValue(ServerResponse(false, "Something went wrong.", 15))
                    Timber.e(it)
                })
        )
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it afterwards, so a new one is
     * needed before further requests can run. Every request and timer started before the reset is
     * cancelled.
     */
    fun resetDisposable() {
        disposable.dispose()
        disposable.clear()
        disposable = CompositeDisposable()
    }

    /**
     * Disposes every pending request and timer so no callback posts into a view model that is
     * gone. No new composite is created, since nothing runs after this.
     */
    override fun onCleared() {
        disposable.dispose()
        disposable.clear()
        Timber.e("Cleared")
        super.onCleared()
    }
}
