// Stand-in for Facebook's CallbackManager (com.facebook), written from the app's calls: Facebook
// sign-in is not rebuilt, so no activity result belongs to it.
package com.facebook

import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            // Never claims any result here.
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}
