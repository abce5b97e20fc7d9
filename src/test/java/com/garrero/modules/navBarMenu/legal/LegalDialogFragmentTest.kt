/*
 * Opens Legal from the side menu as a guest. It taps the CCPA entry and checks the URL of the
 * intent that was started, then closes the dialog.
 */
package com.garrero.modules.navBarMenu.legal

import android.view.View
import com.garrero.AppDriver
import com.garrero.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J28 legal pages: the side menu's "Legal" opens the CCPA link the manifest gives
@RunWith(RobolectricTestRunner::class)
class LegalDialogFragmentTest {

    @Test
    fun legalOpensTheManifestsCcpaPage() {
        val main = AppDriver.home(signedIn = false)
        AppDriver.click(main.findViewById<View>(R.id.navbar_legal))
        val legal = AppDriver.screen<LegalDialogFragment>(main)
        AppDriver.tap(legal, R.id.legal_ccpa)
        // nextStartedActivity returns the intent fired from main, and its data string is the
        // page's address.
        assertEquals("https://www.garrero.example/ccpa", shadowOf(main).nextStartedActivity.dataString)
        AppDriver.tap(legal, R.id.legal_close)
        // Close dismisses only the dialog, and the test waits for its view to go.
        AppDriver.waitFor { legal.view == null }
    }
}
