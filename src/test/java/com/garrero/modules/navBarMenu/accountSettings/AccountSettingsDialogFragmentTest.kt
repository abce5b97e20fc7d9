/*
 * Tests the account settings dialog for a signed-in user. The first test waits for the profile,
 * turns on notification opt-out and checks how the save button follows field edits. It then saves
 * and checks that the new phone and first name are stored. The second sends the app to the
 * background and back before saving, then checks that only this dialog closed.
 */
package com.garrero.modules.navBarMenu.accountSettings

import android.view.View
import androidx.navigation.findNavController
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.ui.views.CustomEditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSettingsDialogFragmentTest {

    @Test
    fun notificationChoiceAndValidProfileAreSaved() {
        val main = AppDriver.home()
        AppDriver.navbar(main, R.string.navbar_accountsettings)
        val view = AppDriver.screen<AccountSettingsDialogFragment>(main).requireView()
        fun type(id: Int, text: String) = view.findViewById<CustomEditText>(id).editText.setText(text)
        val save = view.findViewById<View>(R.id.account_settings_save)
        AppDriver.waitFor { MemoryStorage.user?.serverResponse == 11 } // profile loaded
        view.findViewById<View>(R.id.account_settings_notifications).performClick()
        // The opt-out is stored by the toggle alone, without pressing save.
        AppDriver.waitFor { MemoryStorage.user?.optout == true }
        assertFalse(save.isEnabled) // nothing changed
        type(R.id.account_settings_firstname, "Dee")
        // One valid change to the profile is enough to enable save.
        assertTrue(save.isEnabled)
        type(R.id.account_settings_lastname, "D1ner")
        // A digit in the last name disables save again, even though the first name is still
        // changed.
        assertFalse(save.isEnabled)
        type(R.id.account_settings_lastname, "Diner")
        type(R.id.account_settings_phone, "2125550199")
        save.performClick()
        // The save goes to the backend, so the test waits for the stored phone to change.
        AppDriver.waitFor { MemoryStorage.user?.phone?.number == "2125550199" }
        assertEquals("Dee", MemoryStorage.user!!.firstName)
    }

    @Test
    fun savingAfterTheAppComesBackClosesOnlyThisScreen() {
        val main = AppDriver.home()
        AppDriver.navbar(main, R.string.navbar_accountsettings)
        val screen = AppDriver.screen<AccountSettingsDialogFragment>(main)
        AppDriver.waitFor { MemoryStorage.user?.serverResponse == 11 } // profile loaded
        // After coming back, the same fragment instance is used, so its view must still be wired
        // to save.
        AppDriver.backgroundAndBack()
        AppDriver.type(screen, R.id.account_settings_firstname, "Dee")
        AppDriver.tap(screen, R.id.account_settings_save)
        AppDriver.waitFor { MemoryStorage.user?.firstName == "Dee" && screen.view == null }
        // The navigation controller must be back on mainFragment, with nothing further popped.
        assertEquals(R.id.mainFragment, main.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }
}
