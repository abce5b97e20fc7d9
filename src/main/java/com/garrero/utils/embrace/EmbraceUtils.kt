package com.garrero.utils.embrace

import com.zalrofen.models.Error
import com.zalrofen.models.User

object EmbraceUtils {


    /**
     * view screen event hook, currently a no-op
     *
     * @param screenName
     */
    fun viewScreen(screenName: String) {
    }

    /**
     * exit screen event hook, currently a no-op
     *
     * @param screenName
     */
    fun exitScreen(screenName: String) {

    }


    /**
     * link user hook, currently a no-op
     *
     * @param user
     */
    fun linkUser(user: User) {
    }

    /**
     * unlink user hook, currently a no-op
     */
    fun unlinkUser() {
    }


    fun logError(error: Error) {
    }
}
