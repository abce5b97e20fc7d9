/*
 * Runtime-retained annotation whose companion holds the label text for validation errors.
 */
package com.garrero.utils.embrace

@Retention(AnnotationRetention.RUNTIME)
annotation class EmbraceParams {

    companion object {
        const val ERROR = "Validation Error"
    }
}
