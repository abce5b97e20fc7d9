/*
 * Checks that a customer whose stored last name fails the app's name rule is stopped by the
 * edit-name dialog, both right after logging in and again on the next start, until a valid name is
 * saved. The account is created with a direct HTTP POST to the app's base URL, so it never passes
 * through the app's own sign-up checks. The test then logs in through the drawer and leaves the
 * first prompt open without saving. Next it builds a fresh SplashActivity to act as a new start,
 * fixes the name there, and expects the hand-off to MainActivity and the stored user to follow.
 */
package com.garrero.modules.checkout.editNameDialog

import android.view.View
import com.garrero.AppDriver
import com.garrero.AppDriver.screen
import com.garrero.AppDriver.tap
import com.garrero.AppDriver.type
import com.garrero.R
import com.garrero.application.SplashActivity
import com.garrero.modules.main.MainActivity
import com.garrero.modules.navBarMenu.authorization.login.LoginSignupDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.storage.SpStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

// J3: a name the app's rule refuses is asked for again after log in and at the next start, until fixed
@RunWith(RobolectricTestRunner::class)
class EditNameDialogFragmentTest {

    @Test
    fun anInvalidNameIsFixedBeforeTheAppGoesOn() {
        // The backend has to be running before the direct POST below sends a request to the app's
        // base URL.
        AppDriver.startBackend()
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        // An account made elsewhere (the website) with a last name the app's rule refuses
        val app = RuntimeEnvironment.getApplication()
        (URL(app.getString(R.string.garrero_baseurl) + "customers").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"email":"gerard@garrero.test","password":"secret123","first_name":"Gerard","last_name":"'t Hooft"}""".toByteArray())
            // Asserting the status here makes a failed account creation fail at its cause rather
            // than later at login.
            assertEquals(200, responseCode)
        }

        val main = AppDriver.launch() as MainActivity
        AppDriver.tapDrawer(main, R.string.navbar_login)
        val login = screen<LoginSignupDialogFragment>(main)
        type(login, R.id.login_email, "gerard@garrero.test")
        type(login, R.id.login_password, "secret123")
        tap(login, R.id.login_button)
        val prompt = screen<EditNameDialogFragment>(main)
        // The save button is disabled while the last name still breaks the rule, which shows the
        // prompt opened because of the stored name.
        assertFalse(prompt.requireView().findViewById<View>(R.id.edit_name_save).isEnabled)

        // Closed without a fix: the next start asks again before going on
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The first prompt was never saved, so the stored name is still the refused one, and the
        // new splash shows the prompt before it forwards anywhere.
        val again = screen<EditNameDialogFragment>(splash)
        type(again, R.id.edit_name_lastname, "Hooft")
        tap(again, R.id.edit_name_save)
        // waitFor polls until the splash fires its next intent, whose component must be
        // MainActivity; the start goes on only after the valid name is saved.
        AppDriver.waitFor { shadowOf(splash).nextStartedActivity }.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
        // The saved value reaches the in-memory user, not just the dialog's field.
        assertEquals("Hooft", MemoryStorage.user?.lastName)
    }
}
