// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written from the app's calls:
// keeps the custom keys a crash report would carry; no report leaves the device.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    private val customKeys = mutableMapOf<String, String>()

    fun setCustomKey(key: String, value: String) {
        // Unlike Crashlytics, no 64-key limit.
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
