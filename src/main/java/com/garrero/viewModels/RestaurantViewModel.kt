/*
 * Loads a restaurant's details, its menu for a given time, and whether an address falls inside its
 * delivery range, each as an RxJava request that subscribes on the IO scheduler and delivers its
 * result on a new thread. Each successful body goes to its own LiveData. Every outcome, success or
 * failure, is also posted to the one shared serverResponse, tagged with a requestType number that
 * tells observers which request produced it. All subscriptions are held in one
 * CompositeDisposable, which resetDisposable replaces and onCleared disposes.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrero.utils.api.useCases.restaurant.GetRestaurantDetail
import com.garrero.utils.api.useCases.restaurant.GetRestaurantMenu
import com.garrero.utils.api.useCases.restaurant.ValidateDeliveryRange
import com.zalrofen.models.Address
import com.zalrofen.models.DeliveryArea
import com.zalrofen.models.Restaurant
import com.zalrofen.models.RestaurantMenu
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.api.MutableLiveDataNullable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class RestaurantViewModel : ViewModel() {

    /**
     * Each of these holds only the latest successful body of its request; a failed request posts
     * nothing here, so the previous value stays in place.
     */
    var restaurant = MutableLiveData<Restaurant>()
    var menu = MutableLiveData<RestaurantMenu>()
    var deliveryArea = MutableLiveData<DeliveryArea>()

    /**
     * Shared by all three requests. LiveData keeps only its latest value, so observers must check
     * requestType, and two results posted close together may reach them as just the later one.
     */
    var serverResponse = MutableLiveDataNullable<ServerResponse>()

    /**
     * A var because resetDisposable swaps in a new instance once the old one is disposed.
     */
    var disposable = CompositeDisposable()

    fun getRestaurantDetail(restaurantId: String) {

        // Adding the subscription here lets resetDisposable or onCleared cancel a request still in
        // flight, so its callbacks never run.
        disposable.add(
            GetRestaurantDetail.execute(restaurantId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({
                    // The callbacks run on a worker thread, not the main thread, which is why
                    // every LiveData update in this class uses postValue rather than setValue.
                    if (it.isSuccessful) {
                        restaurant.postValue(it.body())
                        // A success carries an empty message and the HTTP code taken from the
                        // response.
                        serverResponse.postValue(
                            ServerResponse(
                                successful = true,
                                message = "",
                                requestType = 17,
                                statusCode = it.code())
                        )
                    } else {
                        // With no error body, the safe call leaves null in the template, giving
                        // the message "Failed Because null".
                        serverResponse.postValue(
                            ServerResponse(
                                successful = false,
                                message = "Failed Because ${it.errorBody()?.string()}",
                                requestType = 17,
                                statusCode = it.code()
                            )
                        )
                        Timber.e(it.errorBody().toString())
                    }
                }, {
                    // Runs when the request throws instead of returning a response, so no status
                    // code exists and the throwable's message is sent instead.
                    serverResponse.postValue(
                        ServerResponse(
                            successful = false,
                            message = it.message.toString(),
                            requestType = 17
                        )
                    )
                    Timber.e(it)
                })
        )
    }

    /**
     * Follows the same flow as getRestaurantDetail, but stores the body in deliveryArea and tags
     * every outcome with requestType 3.
     */
    fun validateDeliveryRange(restaurantId: String, address: Address) {
        disposable.add(
            ValidateDeliveryRange.execute(restaurantId, address)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({
                    if (it.isSuccessful) {
                        deliveryArea.postValue(it.body())
                        serverResponse.postValue(
                            ServerResponse(successful = true, message = "", requestType = 3,
                            statusCode = it.code())
                        )
                    } else {
                        serverResponse.postValue(
                            ServerResponse(
                                successful = false,
                                message = "Failed Because ${it.errorBody()?.string()}",
                                requestType = 3,
                                statusCode = it.code()
                            )
                        )
                        Timber.e(it.errorBody().toString())
                    }
                }, {
                    serverResponse.postValue(
                        ServerResponse(
                            successful = false,
                            message = it.message.toString(),
                            requestType = 3
                        )
                    )
                    Timber.e(it)
                })
        )
    }

    /**
     * Passes menuTime to the use case unchanged, stores the body in menu and tags every outcome
     * with requestType 4.
     */
    fun getMenu(restaurantId: String, menuTime: String) {

        disposable.add(
            GetRestaurantMenu.execute(restaurantId, menuTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({
                    if (it.isSuccessful) {
                        menu.postValue(it.body())
                        serverResponse.postValue(
                            ServerResponse(
                                successful = true,
                                message = "",
                                requestType = 4,
                                statusCode = it.code())
                        )
                    } else {
                        serverResponse.postValue(
                            ServerResponse(
                                successful = false,
                                message = "Failed Because ${it.errorBody()?.string()}",
                                requestType = 4,
                                statusCode = it.code()
                            )
                        )
                        Timber.e(it.errorBody().toString())
                    }
                }, {
                    serverResponse.postValue(
                        ServerResponse(
                            successful = false,
                            message = it.message.toString(),
                            requestType = 4
                        )
                    )
                    Timber.e(it)
                })
        )
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it afterwards, so a fresh one is
     * needed before any further request can run.
     */
    fun resetDisposable(){
        disposable.dispose()
        disposable.clear()
        disposable = CompositeDisposable()
    }

    /**
     * Disposing here stops pending requests from posting to LiveData after the ViewModel is gone.
     */
    override fun onCleared() {
        disposable.dispose()
        disposable.clear()
        Timber.e("Cleared")
        super.onCleared()
    }

}
