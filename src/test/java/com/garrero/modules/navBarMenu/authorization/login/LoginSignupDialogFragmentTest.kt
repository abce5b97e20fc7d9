/*
 * Walks the log-in dialog through sign up, log out, failed and good log in, and password reset.
 * Each test launches MainActivity after setUp has started the backend and saved onboarding. The
 * drawer opens LoginSignupDialogFragment, and the tests switch forms, type into fields and wait
 * for MemoryStorage.user and the dialog's view. The reset tests go from the log-in email to
 * ChangePasswordDialogFragment. One uses the code the backend recorded, and one checks that an
 * edited email survives backgrounding.
 */
package com.garrero.modules.navBarMenu.authorization.login

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garrero.AppDriver
import com.garrero.AppDriver.screen
import com.garrero.AppDriver.tap
import com.garrero.AppDriver.tapDrawer
import com.garrero.AppDriver.type
import com.garrero.R
import com.garrero.modules.main.MainActivity
import com.garrero.modules.navBarMenu.authorization.resetPassword.ChangePasswordDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.views.CustomEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import java.time.Duration

// J23 sign up, J29 log out, J22 log in, J24 reset a forgotten password
@RunWith(RobolectricTestRunner::class)
class LoginSignupDialogFragmentTest {

    @Before
    fun setUp() {
        AppDriver.startBackend()
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
    }

    /**
     * Waits until the error view is visible and returns its text. If it never becomes visible,
     * waitFor keeps polling.
     */
    private fun error(screen: Fragment, id: Int) =
        AppDriver.waitFor { screen.view?.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE } }.text.toString()

    @Test
    fun signUpLogOutLogInWithTheRightPasswordOnly() {
        val main = AppDriver.launch() as MainActivity
        tapDrawer(main, R.string.navbar_login)
        val signup = screen<LoginSignupDialogFragment>(main)
        // The sign-up form opens inside the same dialog instance, so signup and login are separate
        // tests of one class.
        tap(signup, R.id.login_show_signup)
        type(signup, R.id.signup_firstname, "Ana")
        type(signup, R.id.signup_lastname, "Lima")
        type(signup, R.id.signup_email, "ana@garrero.test")
        type(signup, R.id.signup_phone, "2125550111")
        type(signup, R.id.signup_password, "secret123")
        tap(signup, R.id.signup_button)
        // Both conditions are awaited: the user is stored and the dialog has closed.
        AppDriver.waitFor { MemoryStorage.user?.email == "ana@garrero.test" && signup.view == null }

        tapDrawer(main, R.string.navbar_logout)
        // Log out clears the user before the drawer call returns, so this is checked at once.
        assertNull(MemoryStorage.user)

        tapDrawer(main, R.string.navbar_login)
        val login = screen<LoginSignupDialogFragment>(main)
        type(login, R.id.login_email, "ana@garrero.test")
        type(login, R.id.login_password, "wrong-password")
        tap(login, R.id.login_button)
        assertEquals("Incorrect email or password.", error(login, R.id.login_error))
        // A wrong password leaves no user stored.
        assertNull(MemoryStorage.user)

        // The retry happens in the same dialog, so the failed attempt must not have closed it.
        type(login, R.id.login_password, "secret123")
        tap(login, R.id.login_button)
        AppDriver.waitFor { MemoryStorage.user?.firstName == "Ana" && login.view == null }
    }

    @Test
    fun forgottenPasswordIsResetWithTheCodeSent() {
        val main = AppDriver.launch() as MainActivity
        tapDrawer(main, R.string.navbar_login)
        val login = screen<LoginSignupDialogFragment>(main)
        type(login, R.id.login_email, "demo@garrero.test")
        tap(login, R.id.login_forgot_password)

        val reset = screen<ChangePasswordDialogFragment>(main)
        // The reset screen fills its email from the log-in field, and the test waits for that to
        // happen.
        AppDriver.waitFor { reset.view!!.findViewById<CustomEditText>(R.id.change_password_email).editText.text.toString() == "demo@garrero.test" }
        type(reset, R.id.change_password_password, "newsecret1")
        type(reset, R.id.change_password_verification_code, "1234567")
        tap(reset, R.id.change_password_button)
        assertEquals("The verification code is incorrect.", error(reset, R.id.change_password_error))
        // A wrong code neither resets the password nor logs anyone in.
        assertNull(MemoryStorage.user)

        // resetCode gives the code the backend issued for this email; the !! fails if the
        // forgot-password tap never asked for one.
        type(reset, R.id.change_password_verification_code, BackendStandIn.resetCode("demo@garrero.test")!!)
        tap(reset, R.id.change_password_button)
        // A successful reset also logs the user in and closes the dialog.
        AppDriver.waitFor { MemoryStorage.user?.email == "demo@garrero.test" && reset.view == null }
    }

    @Test
    fun emailEditedForAResetStaysWhenTheAppComesBack() {
        val main = AppDriver.launch() as MainActivity
        tapDrawer(main, R.string.navbar_login)
        val login = screen<LoginSignupDialogFragment>(main)
        type(login, R.id.login_email, "demo@garrero.test")
        tap(login, R.id.login_forgot_password)
        val reset = screen<ChangePasswordDialogFragment>(main)
        // The test waits until the field has been filled from the log-in screen, so that filling
        // cannot later overwrite the edit.
        val email = AppDriver.waitFor { reset.view!!.findViewById<CustomEditText>(R.id.change_password_email).editText.takeIf { it.text.isNotEmpty() } }
        email.setText("diner@garrero.test")
        AppDriver.backgroundAndBack()
        // Running a second of delayed main-looper work lets any late restore of the field happen
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("diner@garrero.test", email.text.toString())
    }
}
