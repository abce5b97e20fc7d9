/*
 * Relays push messages and device-token updates between RxJava streams and the UI. Messages from
 * the shared MemoryStorage stream are republished through pushNotification, while the token
 * update's result is only logged. All subscriptions share one CompositeDisposable, which
 * resetDisposable replaces and onCleared disposes.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrero.utils.api.useCases.customer.UpdateDeviceToken
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.DeviceToken
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class PushNotificationViewModel : ViewModel() {

    var pushNotification = MutableLiveData<RemoteMessage>()
    var disposable = CompositeDisposable()

    fun initiatePushNotificationObservable() {
        disposable.add(MemoryStorage.pushNotificationObservable
            .subscribeOn(Schedulers.newThread())
            .subscribe {
                // postValue is needed because this callback runs on a new background thread, not
                // the main thread.
                pushNotification.postValue(it)
            }
        )
    }

    fun updateDeviceToken(deviceToken: DeviceToken) {
        disposable.add(
            UpdateDeviceToken.execute(deviceToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({
                    Timber.e("Updating Device token was successful? : ${it.isSuccessful }  - reason = ${it.errorBody()}")
                }, {
                    Timber.e(it)
                }
                )
        )
    }

    fun resetDisposable(){
        disposable.dispose()
        disposable.clear()
        // A disposed CompositeDisposable disposes anything added to it later at once, so a fresh
        // one keeps later subscriptions alive.
        disposable = CompositeDisposable()
    }

    override fun onCleared() {
        disposable.dispose()
        disposable.clear()
        Timber.e("Cleared")
        super.onCleared()
    }

}
