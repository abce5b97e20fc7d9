/*
 * Sends customer account requests and publishes their results as LiveData for the screens. Every
 * method except logout follows one path: a use case's execute builds the request, which runs on
 * the io scheduler, and the callback runs on a new thread. The outcome is posted into user, card
 * or address when the call returns one, and always into the shared serverResponse. All
 * subscriptions collect in one CompositeDisposable that onCleared disposes. Calls need no order
 * among themselves, but those with a default user id read it from MemoryStorage each time they are
 * called.
 */
package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrero.utils.api.API
import com.garrero.utils.api.useCases.customer.AddCreditCard
import com.garrero.utils.api.useCases.customer.AddDeliveryAddress
import com.garrero.utils.api.useCases.customer.ChangePassword
import com.garrero.utils.api.useCases.customer.GetMyProfile
import com.garrero.utils.api.useCases.customer.Login
import com.garrero.utils.api.useCases.customer.LoginWithSession
import com.garrero.utils.api.useCases.customer.Logout
import com.garrero.utils.api.useCases.customer.RemoveCreditCard
import com.garrero.utils.api.useCases.customer.RemoveDeliveryAddress
import com.garrero.utils.api.useCases.customer.ResetPassword
import com.garrero.utils.api.useCases.customer.Signup
import com.garrero.utils.api.useCases.customer.UpdateDeliveryAddress
import com.garrero.utils.api.useCases.customer.UpdateNotification
import com.garrero.utils.api.useCases.customer.UpdateProfile
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.Address
import com.zalrofen.models.Authentication
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.ServerResponse
import com.zalrofen.models.User
import com.zalrofen.services.api.MutableLiveDataNullable
import com.zalrofen.services.extensions.getErrors

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class CustomerViewModel: ViewModel() {

    /**
     * Set from the response body by login, loginWithSession, changePassword, signup, getProfile,
     * updateNotification and updateProfile.
     */
    var user = MutableLiveDataNullable<User>()
    /**
     * Posted only by addCreditCard; removeCreditCard leaves it unchanged, so after a removal it
     * still holds the last added card.
     */
    var card = MutableLiveData<PaymentMethod>()
    /**
     * Posted by addDeliveryAddress and updateDeliveryAddress; removeDeliveryAddress leaves it as
     * it was.
     */
    var address = MutableLiveData<Address>()
    /**
     * Shared by every call except logout, so overlapping requests all land here. The third
     * constructor argument differs between groups of calls and is the only marker of which request
     * produced a value. With postValue, if two results are posted before the main thread runs,
     * only the later one is delivered.
     */
    var serverResponse = MutableLiveDataNullable<ServerResponse>()

    /**
     * Every subscription is added here so that onCleared can cancel requests still in flight.
     */
    var disposable = CompositeDisposable()

    /**
     * Example of a failure: the server answers 401 and the first parsed error message is "Bad
     * credentials", so serverResponse gets ServerResponse(false, "Bad credentials", 1, 401). The
     * throwable branch passes no HTTP status because no response exists. If the throwable has no
     * message, error.message.toString() gives the text "null".
     */
    fun login(authentication: Authentication) {
        // subscribeOn moves the network call off the caller's thread. observeOn(newThread) keeps
        // the callbacks off the main thread too, on a thread created for this subscription.
        disposable.add(Login.execute(authentication)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    // The callbacks run on a background thread, so results must go through
                    // postValue; setValue would throw there because it must be called on the main
                    // thread.
                    user.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 1, response.code()))
                } else {
                    // getErrors parses the error body with the app's Moshi instance and only the
                    // first error's message is kept. A null result and an empty list both fall
                    // back to "".
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 1, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 1))
                Timber.e(error)
            }))
    }

    /**
     * Same flow as login but with no credentials argument; its statuses also carry 1, so an
     * observer cannot tell a session login from a credential login by that value.
     */
    fun loginWithSession() {
        disposable.add(LoginWithSession.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    user.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 1, response.code()))
                } else {
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 1, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 1))
                Timber.e(error)
            }))
    }

    // The logout result is ignored
    fun logout() {
        // The empty error consumer keeps a failed logout from reaching RxJava's global error
        // handler. Nothing is posted, so no observer learns the outcome.
        disposable.add(Logout.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({}, {}))
    }

    /**
     * Posts only to serverResponse, with 7; the user field keeps its previous value even on
     * success.
     */
    fun resetPassword(authentication: Authentication) {
        disposable.add(ResetPassword.execute(authentication)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    serverResponse.postValue(ServerResponse(true, "", 7, response.code()))
                } else {
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 7, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 7))
                Timber.e(error)
            }))
    }

    /**
     * On success the returned body replaces the current user. The status carries 1, the same value
     * as login and loginWithSession.
     */
    fun changePassword(emailAuthentication: Authentication) {
        disposable.add(ChangePassword.execute(emailAuthentication)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    user.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 1, response.code()))
                } else {
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 1, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 1))
                Timber.e(error)
            }))
    }

    /**
     * The parameter shadows the field of the same name, which is why the LiveData is reached
     * through this.user below; results carry 8.
     */
    fun signup(user: User) {
        disposable.add(Signup.execute(user)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    this.user.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 8, response.code()))
                } else {
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 8, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 8))
                Timber.e(error)
            }))
    }

    /**
     * Refreshes the user field from the server; results carry 11.
     */
    fun getProfile() {
        disposable.add(GetMyProfile.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    user.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 11, response.code()))
                } else {
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 11, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 11))
                Timber.e(error)
            }))
    }

    /**
     * As in signup, the parameter shadows the field, hence this.user; results carry 10.
     */
    fun updateNotification(user: User) {
        disposable.add(UpdateNotification.execute(user)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    this.user.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 10, response.code()))
                } else {
                    serverResponse.postValue(ServerResponse(false, response.getErrors(API.moshi)?.firstOrNull()?.message ?: "", 10, response.code()))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 10))
                Timber.e(error)
            }))
    }

    /**
     * When userId is omitted, the default is read from MemoryStorage at call time and becomes ""
     * if no user is stored. The request is still sent with that empty id.
     */
    fun updateProfile(userId: String = MemoryStorage.user?.id ?: "", user: User) {
        disposable.add(UpdateProfile.execute(userId, user)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    this.user.postValue(response.body())
                    // From here down, statuses are built with three arguments on success as well
                    // as failure, so the HTTP status code is not passed on.
                    serverResponse.postValue(ServerResponse(true, "", 9))
                } else {
                    val message = response.getErrors(API.moshi)?.firstOrNull()?.message ?: ""
                    serverResponse.postValue(ServerResponse(false, message, 9))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 9))
                Timber.e(error)
            }))
    }

    /**
     * Results carry 12, the same value used by removeCreditCard.
     */
    fun addCreditCard(userId: String = MemoryStorage.user?.id ?: "", card: PaymentMethod) {
        disposable.add(AddCreditCard.execute(userId, card)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    this.card.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 12))
                } else {
                    val message = response.getErrors(API.moshi)?.firstOrNull()?.message ?: ""
                    serverResponse.postValue(ServerResponse(false, message, 12))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 12))
                Timber.e(error)
            }))
    }

    /**
     * userId is nullable here while its default never is. Passing null explicitly throws a
     * NullPointerException at the next line, on the caller's thread, before any request is built.
     */
    fun removeCreditCard(userId: String? = MemoryStorage.user?.id ?: "", card: String) {
        disposable.add(RemoveCreditCard.execute(userId!!, card)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    // Nothing but the status is posted; the removed card stays in the card field
                    // if it was the last one added.
                    serverResponse.postValue(ServerResponse(true, "", 12))
                } else {
                    val message = response.getErrors(API.moshi)?.firstOrNull()?.message ?: ""
                    serverResponse.postValue(ServerResponse(false, message, 12))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 12))
                Timber.e(error)
            }))
    }

    /**
     * The three address calls all post 13, so an observer tells them apart only by which method it
     * called.
     */
    fun addDeliveryAddress(userId: String = MemoryStorage.user?.id ?: "", address: Address) {
        disposable.add(AddDeliveryAddress.execute(userId, address)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    this.address.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 13))
                } else {
                    val message = response.getErrors(API.moshi)?.firstOrNull()?.message ?: ""
                    serverResponse.postValue(ServerResponse(false, message, 13))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 13))
                Timber.e(error)
            }))
    }

    /**
     * On success the server's copy of the address replaces the address field, as in
     * addDeliveryAddress.
     */
    fun updateDeliveryAddress(userId: String = MemoryStorage.user?.id ?: "", address: Address) {
        disposable.add(UpdateDeliveryAddress.execute(userId, address)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    this.address.postValue(response.body())
                    serverResponse.postValue(ServerResponse(true, "", 13))
                } else {
                    val message = response.getErrors(API.moshi)?.firstOrNull()?.message ?: ""
                    serverResponse.postValue(ServerResponse(false, message, 13))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 13))
                Timber.e(error)
            }))
    }

    /**
     * As with removeCreditCard, an explicit null userId throws at the next line before any request
     * starts.
     */
    fun removeDeliveryAddress(userId: String? = MemoryStorage.user?.id ?: "", addressId: String) {
        disposable.add(RemoveDeliveryAddress.execute(userId!!, addressId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    // Only the status is posted; the address field is not cleared.
                    serverResponse.postValue(ServerResponse(true, "", 13))
                } else {
                    val message = response.getErrors(API.moshi)?.firstOrNull()?.message ?: ""
                    serverResponse.postValue(ServerResponse(false, message, 13))
                    Timber.e(response.errorBody().toString())
                }
            }, { error ->
                serverResponse.postValue(ServerResponse(false, error.message.toString(), 13))
                Timber.e(error)
            }))
    }

    override fun onCleared() {
        // Disposing cancels every pending request, so no callback posts after the ViewModel is
        // cleared. A disposed container also disposes at once anything added to it later.
        disposable.dispose()
        disposable.clear()
        super.onCleared()
    }
}
