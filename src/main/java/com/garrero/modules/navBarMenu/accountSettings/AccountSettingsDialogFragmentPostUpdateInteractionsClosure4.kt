/*
 * Handles each Rx emission by switching to the UI thread, showing a loading modal and, only while
 * the fragment's view is still attached, asking the view model to update notifications for the
 * stored user id.
 */
package com.garrero.modules.navBarMenu.accountSettings

import android.widget.Switch
import com.garrero.R
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.User
import io.reactivex.functions.Consumer

internal class AccountSettingsDialogFragmentPostUpdateInteractionsClosure4(private val fragment: AccountSettingsDialogFragment) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        fragment.requireActivity().runOnUiThread {
            ModalUtils.showLoadingModal(fragment.requireActivity())
            fragment.view?.let {
                if (it.isAttachedToWindow) {
                    fragment.viewModel.updateNotification(User().also { user ->
                        user.id = MemoryStorage.user?.id
                        // Opt-out is the inverse of the switch, so a checked switch sends optout
                        // false.
                        user.optout = !it.findViewById<Switch>(R.id.account_settings_notifications).isChecked
                    })
                }
            }
        }
    }
}
