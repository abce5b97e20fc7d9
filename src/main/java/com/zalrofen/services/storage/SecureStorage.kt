package com.zalrofen.services.storage

import android.content.Context

/** The signed-in user's credentials, in the app's private storage. */
class SecureStorage(context: Context) {

    private val prefs = context.getSharedPreferences("zalrofen_secure", Context.MODE_PRIVATE)

    fun store(email: String, password: String) {
        prefs.edit().putString("email", email).putString("password", password).apply()
    }

    fun removeCredentials() {
        prefs.edit().clear().apply()
    }
}
