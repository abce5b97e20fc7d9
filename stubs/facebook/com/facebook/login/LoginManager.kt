// Stand-in for Facebook's LoginManager (com.facebook.login), written from the app's calls: Facebook
// sign-in is not rebuilt, so no one is ever signed in and logOut has nothing to clear.
package com.facebook.login

class LoginManager private constructor() {
    fun logOut() = Unit

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
