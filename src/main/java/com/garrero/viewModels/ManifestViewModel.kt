/*
 * Fetches the manifest and publishes it through the manifest LiveData. After a thrown error,
 * retry(1) resubscribes once before giving up. Both an HTTP error and a final thrown error post
 * null, so observers must treat null as failure.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrero.utils.api.useCases.manifest.GetManifest
import com.zalrofen.models.ManifestInfo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class ManifestViewModel : ViewModel() {

    private val disposable = CompositeDisposable()
    val manifest = MutableLiveData<ManifestInfo>()

    fun fetchManifest() {
        disposable.add(GetManifest.execute()
            .retry(1)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({
            if (it.isSuccessful) {
                manifest.postValue(it.body())
            } else {
                Timber.e("${it.errorBody()}")
                manifest.postValue(null)
            }
        }, {
            Timber.e(it)
            manifest.postValue(null)
        }))
    }

    override fun onCleared() {
        disposable.dispose()
        disposable.clear()
        super.onCleared()
    }

}
