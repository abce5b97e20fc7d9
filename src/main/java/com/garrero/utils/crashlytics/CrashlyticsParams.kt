/*
 * Runtime-retained annotation whose companion holds the event labels for selected, opened and
 * closed screens.
 */
package com.garrero.utils.crashlytics

@Retention(AnnotationRetention.RUNTIME)
annotation class CrashlyticsParams {

    companion object {
        const val PAGE_SELECTED = "Screen Selected"
        const val PAGE_OPEN = "Screen Opened"
        const val PAGE_CLOSE = "Screen Closed"
    }
}
