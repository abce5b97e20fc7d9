/*
 * Declares a parameterless annotation, kept at runtime for reflection, whose companion holds a
 * string constant.
 */
package com.garrero.utils.pushNotification

@Retention(AnnotationRetention.RUNTIME)
annotation class PushNotificationCollapseTypes {
    companion object {
        /**
         * The value matches the constant's own name.
         */
        const val OrderStatus = "OrderStatus"
    }
}
