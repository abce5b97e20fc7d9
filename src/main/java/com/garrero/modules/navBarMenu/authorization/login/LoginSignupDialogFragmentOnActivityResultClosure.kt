/*
 * Exposes one fragment's facebookCallBackManager as a mutable Kotlin property reference, with get
 * and set forwarding to that fragment.
 */
package com.garrero.modules.navBarMenu.authorization.login

import com.facebook.CallbackManager
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to the fragment's facebookCallBackManager property
internal class LoginSignupDialogFragmentOnActivityResultClosure(fragment: LoginSignupDialogFragment) :
    MutablePropertyReference0Impl(
        fragment,
        LoginSignupDialogFragment::class.java,
        "facebookCallBackManager",
        "getFacebookCallBackManager()Lcom/facebook/CallbackManager;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as LoginSignupDialogFragment).facebookCallBackManager
    }

    /**
     * The cast throws for any value that is not a CallbackManager, null included.
     */
    override fun set(value: Any?) {
        (receiver as LoginSignupDialogFragment).facebookCallBackManager = value as CallbackManager
    }
}
