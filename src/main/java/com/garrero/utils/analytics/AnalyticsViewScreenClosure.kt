/*
 * Logs a view-screen Amplitude event with HQ ID, optional source and caller properties, skipping
 * it when the screen equals Analytics.lastScreenName, which it then updates.
 */
package com.garrero.utils.analytics

import com.amplitude.api.Amplitude
import com.garrero.R
import com.garrero.application.MyApplication
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

class AnalyticsViewScreenClosure(private val screenName: String, private val source: String?, private val additionalProperties: Map<String, Any?>?) : (AnkoAsyncContext<Analytics>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Analytics>) {
        // Only logs when the screen differs from the last one logged
        if (screenName != Analytics.lastScreenName) {
            val eventProperties = hashMapOf<String, Any?>(
                AmplitudeProperty.AP_HQ_ID to MyApplication.appContext.getString(R.string.company_id)
            )

            source?.let { eventProperties[AmplitudeProperty.AP_SOURCE] = source }

            // Applied after the source, so a caller "Source" entry replaces the source argument.
            additionalProperties?.let {
                eventProperties.putAll(it)
            }

            Amplitude
                .getInstance()
                .logEvent(AmplitudeEventType.AET_VIEW_SCREEN + " " + screenName, JSONObject(eventProperties))

            // Set only after logging, so calls for screens A, A, B, A log A, B, A; a skipped
            // repeat leaves it unchanged.
            Analytics.lastScreenName = screenName
        }
    }
}
