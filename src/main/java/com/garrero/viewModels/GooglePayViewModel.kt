/*
 * Bridges two RxJava streams from GooglePayUtil into LiveData: one carries availability, the other
 * carries payment data and errors. Both subscriptions go into one CompositeDisposable, which is
 * disposed when the ViewModel is cleared.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalrofen.models.GooglePayData
import com.zalrofen.services.utils.GooglePayUtil
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class GooglePayViewModel : ViewModel() {

    var isGooglePayAvailable = MutableLiveData<Boolean>()
    var googlePayData = MutableLiveData<GooglePayData>()
    var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Each call adds two more subscriptions, so calling it twice delivers every value twice.
     */
    fun setupGooglePaymentObservers(googlePayUtils: GooglePayUtil) {

        disposable.add(googlePayUtils
            .googlePayAvailabilityObserver
            .subscribe({
            isGooglePayAvailable.postValue(it)
        }))

        disposable.add(googlePayUtils
            .googleDataObserver
            .subscribe({
                // Data is posted before the error check, so it reaches observers even when an
                // error comes with it.
                googlePayData.postValue(it.data)
                if (it.error != null) {
                    Timber.e(it.error)
                }
            }))
    }

    override fun onCleared() {
        // Once disposed, the composite disposes anything added later.
        disposable.dispose()
        disposable.clear()
        super.onCleared()
    }
}
