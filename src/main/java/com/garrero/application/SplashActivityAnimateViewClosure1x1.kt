/*
 * Runnable that calls the owner's listener whenever run is invoked.
 */
package com.garrero.application

internal class SplashActivityAnimateViewClosure1x1(private val owner: SplashActivityAnimateViewClosure) : Runnable {
    override fun run() {
        owner.listener()
    }
}
