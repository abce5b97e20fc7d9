/*
 * Bridges the streams held by MemoryStorage into LiveData, so UI observers can watch user,
 * shopping cart, selected restaurant, menu and recent order changes. Each initiate method
 * subscribes to one stream and forwards every emission with postValue. Nothing is forwarded until
 * the matching initiate method is called, and calling one twice forwards each emission twice. All
 * subscriptions share one CompositeDisposable, which onCleared releases.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Optional
import com.zalrofen.models.Restaurant
import com.zalrofen.models.User
import com.zalrofen.services.api.MutableLiveDataNullable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class MemoryStorageViewModel : ViewModel() {

    var userStorage = MutableLiveDataNullable<Optional<User>>()
    var shoppingCartsChangeStorage = MutableLiveData<Boolean>()
    var restaurantStorage = MutableLiveData<Restaurant>()
    var menuChangedObservable = MutableLiveData<Boolean>()
    var recentOrderIdObservable = MutableLiveData<String>()

    var disposable = CompositeDisposable()

    fun initiateMemoryStorageUserObservable() {
        disposable.add(MemoryStorage
            .userObservable
            .subscribeOn(Schedulers.io())
            .subscribe {
                // subscribeOn(Schedulers.io()) only moves the subscription work off the caller's
                // thread; postValue hands each value to the main thread for observers.
                userStorage.postValue(it)
            })
    }

    fun initiateShoppingCartMemoryStorageObservable() {
        disposable.add(MemoryStorage
            .shoppingCartChangeObservable
            .subscribeOn(Schedulers.io())
            .subscribe {
                shoppingCartsChangeStorage.postValue(it)
            })
    }

    fun initiateRestaurantMemoryStorageObservable() {
        disposable.add(MemoryStorage
            .selectedRestaurantObservable
            .subscribeOn(Schedulers.io())
            .subscribe {
                restaurantStorage.postValue(it)
            })
    }

    fun initiateMenuObservable() {
        disposable.add(MemoryStorage.menuChangedObservable
            .subscribeOn(Schedulers.io())
            .subscribe {
                menuChangedObservable.postValue(it)
            })
    }

    fun initiateRecentOrderIdObservable() {
        disposable.add(MemoryStorage.recentOrderIdObservable
            .subscribeOn(Schedulers.io())
            .subscribe {
                // Only the data field of each emission is forwarded, so observers receive the
                // order id string rather than the wrapper.
                recentOrderIdObservable.postValue(it.data)
            })
    }

    override fun onCleared() {
        disposable.apply {
            dispose()
            clear()
        }
        Timber.e("Cleared")
        super.onCleared()
    }
}
