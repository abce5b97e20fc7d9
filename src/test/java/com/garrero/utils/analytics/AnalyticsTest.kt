package com.garrero.utils.analytics

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /** The events Amplitude holds for upload: its traffic is closed off here, so they stay in its store. */
    private fun events(): List<JSONObject> {
        // Reads Amplitude's private store directly so the test never depends on an upload.
        val store = AmplitudeClient::class.java.getDeclaredField("dbHelper").apply { isAccessible = true }.get(Amplitude.getInstance())
        @Suppress("UNCHECKED_CAST")
        return store.javaClass.getDeclaredMethod("getEvents", Long::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(store, -1L, -1L) as List<JSONObject>
    }

    @Test
    fun aLaunchLogsTheSessionAndTheScreenSeenAndSignInNamesTheUser() {
        AppDriver.home(signedIn = false)
        // this process's session start, then the launcher's screen and Home as the user sees them
        val start = AppDriver.waitFor {
            val logged = events()
            // The event types logged after the last "Start Session", newest last.
            val session = logged.takeLastWhile { it.getString("event_type") != "Start Session" }.map { it.getString("event_type") }
            // The event just before them is that session start; this stays null, so waiting goes
            // on, until both screens have been logged.
            logged.getOrNull(logged.size - session.size - 1)?.takeIf { "View Home" in session && "View Launch" in session }
        }
        // The session start carries the app's company id as "HQ ID".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.company_id), start.getJSONObject("event_properties").getString("HQ ID"))
        // Amplitude sets its user id on its own log thread
        AppDriver.signIn()
        AppDriver.waitFor { Amplitude.getInstance().userId == MemoryStorage.user!!.id }
        MemoryStorage.logout()
        // Logout clears the id, again on Amplitude's own thread.
        AppDriver.waitFor { Amplitude.getInstance().userId == null }
    }
}
