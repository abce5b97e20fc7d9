package com.zalrofen.application

import timber.log.Timber

object SharedApplication {

    // appId: the brand app using the library (2 = Garrero)
    fun initialize(appId: Int) {
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
    }
}
