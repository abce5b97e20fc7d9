/*
 * Loads the company whose id comes from the app's string resources and publishes the outcome
 * through two LiveData holders. company gets the body only on success, while serverResponse gets a
 * status record for every outcome: HTTP success, HTTP error or thrown exception. The subscription
 * joins a CompositeDisposable that onCleared disposes, so a request still running at that point
 * delivers nothing.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrero.R
import com.garrero.application.MyApplication
import com.garrero.utils.api.useCases.company.GetCompany
import com.zalrofen.models.Company
import com.zalrofen.models.ServerResponse
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class CompanyViewModel : ViewModel() {

    var company = MutableLiveData<Company>()
    var serverResponse = MutableLiveData<ServerResponse>()
    var disposable = CompositeDisposable()

    /**
     * Each call starts a new request. Calling it again before the first one completes adds a
     * second subscription, and both post their results.
     */
    fun fetchCompany() {
        disposable.add(
            GetCompany.execute(MyApplication.appContext.getString(R.string.company_id))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({
                    if (it.isSuccessful) {
                        // postValue is required because this callback runs on a new worker thread,
                        // not the main thread; observers receive the value on the main thread.
                        company.postValue(it.body())
                        serverResponse.postValue(
                            ServerResponse(
                                true,
                                "",
                                2,
                                it.code()
                            )
                        )
                                } else {
                        serverResponse.postValue(
                            ServerResponse(
                                false,
                                "Failed Because ${it.errorBody()}",
                                2,
                                it.code()
                            )
                        )
                        Timber.e("${it.errorBody()}")
                    }
                }, {
                    // No HTTP code is passed here, because a thrown failure has no response to
                    // read one from.
                    serverResponse.postValue(
                        ServerResponse(
                            false,
                            "${it.message}",
                            2
                        )
                    )
                    Timber.e(it)
                })
        )
    }

    override fun onCleared() {
        disposable.dispose()
        disposable.clear()
        super.onCleared()
    }

}
