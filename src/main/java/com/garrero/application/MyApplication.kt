/*
 * Sets up process-wide services once, when the application process starts. It stores the
 * application context in a companion property for static access. It then builds an ApiManager from
 * the base URL and user agent, hands it to API, and initializes Places, Amplitude, ThreeTen date
 * support, a Crashlytics custom key and an analytics session. appContext is assigned first because
 * the ApiManager and Amplitude calls read it.
 */
package com.garrero.application

import android.app.Application
import android.content.Context
import com.amplitude.api.Amplitude
import com.garrero.R
import com.garrero.utils.AppUtils
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.api.API
import com.zalrofen.application.SharedApplication
import com.zalrofen.services.api.managers.ApiManager
import com.google.android.libraries.places.api.Places
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen

class MyApplication : Application() {

    companion object {
        /**
         * Reading this before onCreate runs throws, since it is lateinit and is only set there.
         */
        lateinit var appContext: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext

        SharedApplication.initialize(2)

        ApiManager(
            appContext,
            getString(R.string.garrero_baseurl),
            AppUtils.getUserAgent(appContext),
            false
        ).apply {
            API.initApi(appContext, this)
        }

        Places.initialize( this, resources.getString(R.string.google_maps_key))

        // 30 mins between sessions gives a distinct session
        Amplitude.getInstance().setMinTimeBetweenSessionsMillis(1000L * 60 * 30)
        Amplitude.getInstance().trackSessionEvents(true)
        Amplitude.getInstance().initialize(appContext, getString(R.string.amplitude_key))
            .enableForegroundTracking(this)

        AndroidThreeTen.init(this)

        FirebaseCrashlytics.getInstance().setCustomKey("version", "release")

        // Analytics
        Analytics.startSession()
    }

}
