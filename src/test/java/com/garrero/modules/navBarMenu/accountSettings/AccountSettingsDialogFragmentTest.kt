package com.garrero.modules.navBarMenu.accountSettings

import android.view.View
import com.garrero.AppDriver
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.services.ui.views.CustomEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSettingsDialogFragmentTest {

    @Test
    fun settingsSaveNotificationChoiceAndCheckedProfile() {
        val main = AppDriver.home()
        AppDriver.navbar(main, R.string.navbar_accountsettings)
        val view = AppDriver.screen<AccountSettingsDialogFragment>(main).requireView()
        fun field(id: Int) = view.findViewById<CustomEditText>(id).editText
        val save = view.findViewById<View>(R.id.account_settings_save)
        AppDriver.waitFor { field(R.id.account_settings_firstname).text.toString() == "Demo" }
        view.findViewById<View>(R.id.account_settings_notifications).performClick()
        AppDriver.waitFor { MemoryStorage.user?.optout == true }
        assertFalse(save.isEnabled)
        field(R.id.account_settings_firstname).setText("Dee")
        assertTrue(save.isEnabled)
        field(R.id.account_settings_lastname).setText("D1ner")
        assertFalse(save.isEnabled)
        field(R.id.account_settings_lastname).setText("Diner")
        field(R.id.account_settings_phone).setText("2125550199")
        assertTrue(save.isEnabled)
        save.performClick()
        AppDriver.waitFor { MemoryStorage.user?.phone?.number == "2125550199" }
        assertEquals("Dee", MemoryStorage.user!!.firstName)
    }
}
