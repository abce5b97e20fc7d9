/*
 * Runs when a string-valued task completes and picks the next screen from stored onboarding state;
 * the task's own result is not read. An onboarded user is asked for the location and network-state
 * permissions, and the first permission result decides between starting with location and going to
 * the main activity. A user who has not onboarded is sent to onboarding.
 */
package com.garrero.application

import android.Manifest
import com.zalrofen.services.storage.SpStorage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class SplashActivityStartAppClosure2(private val activity: SplashActivity) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        //  If onboarded, request location permissions, otherwise go to onboarding.
        when {
            SpStorage.hasOnboarded(activity) -> {
                // The subscription is added to the activity's disposable container, so it is
                // disposed along with the activity's other subscriptions.
                activity.disposable.add(RxPermissions(activity)
                        .requestEach(Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE)
                        .take(1) // coarse location decides, once
                        .observeOn(AndroidSchedulers.mainThread())
                        .takeWhile { permission ->
                            if (permission.granted) activity.proceedToStartAppWithLocationPermission()
                            // A granted result triggers the location start on the main thread and
                            // then ends the stream, so only a denied result reaches the subscriber
                            // below.
                            permission.granted.not()
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.newThread())
                        .subscribe({
                            if (it.granted) {
                                //  Permission is granted.
                                activity.proceedToStartAppWithLocationPermission()
                            } else {
                                activity.proceedToMainActivity()
                            }
                        }, {
                            // An error is logged and then handled the same way as a denial.
                            Timber.e("Permission is not granted")
                            activity.proceedToMainActivity()
                        }))
            }
            else -> {
                activity.proceedToOnboardingActivity()
            }
        }
    }
}
