/*
 * Shows the customer's account details as a full-screen dialog. First name, last name and phone
 * can be edited and saved, and email is shown read-only. onCreateDialog builds the window,
 * onCreateView inflates the form, and the first onStart fills the fields from MemoryStorage.user
 * and then connects CustomerViewModel. Its user LiveData refills the form, and its serverResponse
 * LiveData reports each save. Every fill re-registers the field listeners, which enable the save
 * button only when all fields pass validation and something differs from viewModel.user.
 */
package com.garrero.modules.navBarMenu.accountSettings

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.zalrofen.models.Phone
import com.zalrofen.models.User
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.utils.PhoneUtils
import com.zalrofen.services.utils.RegexLibrary
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class AccountSettingsDialogFragment: BaseDialogFragment<Any>() {
    override var screenName = "Account Info"

    /**
     * Assigned in setupViewModel during the first onStart, so didNamesOrNumberChange and the save
     * click, which read it, must not run before that.
     */
    internal lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * NewInstanceFactory builds CustomerViewModel through its no-argument constructor, and the
     * provider scopes the instance to this fragment.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    /**
     * Holds the text and switch subscriptions. It is cleared rather than disposed so that
     * postUpdateInteractions can keep adding new ones after each refill.
     */
    private val disposable = CompositeDisposable()

    companion object {

        // The screen takes no arguments, so the bundle is always empty.
        fun getBundle(): Bundle = bundleOf()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Placeholder content that fills the window the dialog is created with.
        val fragmentOuterView = RelativeLayout(requireContext())
                .apply {
                    layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
        return Dialog(requireContext(), R.style.DialogTheme)
                .apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(fragmentOuterView)
                    // Top gravity, zero dim and the MATCH_PARENT layout below make the dialog
                    // cover the screen without a darkened backdrop.
                    window?.attributes?.gravity = Gravity.TOP
                    window?.setDimAmount(0F)
                    // On API 26 and later the navigation bar also gets light styling, while older
                    // versions get only the light status bar and stable layout flags.
                    @Suppress("DEPRECATION")
                    window?.decorView?.systemUiVisibility =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // ADJUST_RESIZE shrinks the window when the keyboard opens, so the scroll view
                    // can bring the lower fields into reach.
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    isCancelable = true
                    setOnKeyListener { _, keyCode, event ->
                        var eventConsumed = false

                        // Only the back key's ACTION_UP pops the back stack and is reported as
                        // consumed, while the matching ACTION_DOWN and all other keys pass through
                        // unconsumed.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.action == KeyEvent.ACTION_UP) {
                                // While ModalUtils.loadingDialog is showing, back is still
                                // consumed but does not navigate, so the user cannot leave during
                                // a save.
                                if (ModalUtils.loadingDialog?.isShowing != true)
                                    navController?.popBackStack()

                                eventConsumed = true
                            }
                        }

                        eventConsumed
                    }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_fragment_account_settings, container, false)

    override fun onStart() {
        super.onStart()
        // The animation is set on every start, but the setup below runs only while isFirstTime is
        // true, which this method then clears.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        if (!isFirstTime) return
        isFirstTime = false

        // Prefills from the cached user before the view model exists, so data shows at once, and
        // getProfile later refreshes it through the same updateView.
        MemoryStorage.user?.let { updateView(it) }
        setupViews()
        setupViewModel()
        setupInteractions()
    }

    override fun onDestroyView() {
        // Clearing here stops text and switch callbacks from calling requireView after the view is
        // gone.
        disposable.clear()
        super.onDestroyView()
    }

    private fun setupViews() {
        // The email box can be neither focused nor clicked, and updateView writes the email into
        // its hint rather than its text, so it serves as a read-only display.
        requireView().findViewById<CustomEditText>(R.id.account_settings_email).editText.apply {
            isFocusable = false
            isClickable = false
        }
    }

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        viewModel.user.observe(viewLifecycleOwner, { updateView(it) })
        viewModel.serverResponse.observe(viewLifecycleOwner, {
            ModalUtils.dismissLoadingModal()
            // On success the cached MemoryStorage.user is passed to the parent activity, and only
            // a response whose type equals 9 also closes the dialog.
            if (it.isSuccessful!!) {
                MemoryStorage.user?.let { it1 -> dialogParentActivity?.updateParentActivityWithSuccess(it1) }

                if (it.type == 9)
                    navController?.popBackStack()
            } else {
                // On failure the reason, or an empty message when it is null, is shown, and the
                // form scrolls back to the top.
                ModalUtils.displayInfoModal(
                        context = requireContext(),
                        message = it.reason ?: "",
                        button_1_text = getString(R.string.ok)
                )
                requireView().findViewById<ScrollView>(R.id.account_settings_scrollview)
                        .smoothScrollTo(0, 0)
            }
        })
        // The profile arrives later through the user observer above, which calls updateView.
        viewModel.getProfile()
    }

    // MARK: Update user
    fun updateView(user: User) {
        // Fields are written before postUpdateInteractions subscribes, and skipInitialValue drops
        // the current text, so filling the form triggers no validation or error.
        requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.setText(user.firstName)
        // Places the cursor after the last character of the first name.
        requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.setSelection(requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.length())
        requireView().findViewById<CustomEditText>(R.id.account_settings_lastname).editText.setText(user.lastName)
        requireView().findViewById<CustomEditText>(R.id.account_settings_email).editText.hint = user.email
        requireView().findViewById<CustomEditText>(R.id.account_settings_phone).editText.setText(
                PhoneUtils.getFormattedPhoneNumber(user.phone.number))
        requireView().findViewById<TextView>(R.id.account_settings_promotions_info).text = getString(R.string.promotions_info, getString(R.string.app_name))
        // The switch shows the inverse of optout, so optout true leaves it unchecked.
        requireView().findViewById<Switch>(R.id.account_settings_notifications).isChecked = user.optout.not()

        postUpdateInteractions()
    }

    // MARK: Interactions
    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.account_settings_close)?.setOnSafeClickListener {
            navController?.popBackStack() }
    }

    private fun postUpdateInteractions() {
        // Clearing first means repeated updateView calls (the cache fill, then each user emission)
        // leave one subscription per field instead of stacking handlers.
        disposable.clear()
        disposable.add(
                requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.textChanges()
                        .skipInitialValue()
                        .subscribe {
                            // A valid first name clears its error, and save then depends on the
                            // other three checks. An invalid one disables save, and its error
                            // shows only for non-empty text, so emptying the field disables save
                            // silently.
                            if (isFirstNameValid()) {
                                requireView().findViewById<CustomEditText>(R.id.account_settings_firstname)
                                        .setError(null, false)

                                requireView().findViewById<MaterialButton>(R.id.account_settings_save).isEnabled =
                                        isLastNameValid() &&
                                                isPhoneNumberValid() &&
                                                didNamesOrNumberChange()

                            } else {
                                requireView().findViewById<MaterialButton>(R.id.account_settings_save).isEnabled = false

                                if (it.isNotEmpty()) {
                                    requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).setError(
                                            getString(R.string.special_characters_error), true
                                    )
                                }
                            }
                        }
        )

        disposable.add(
                requireView().findViewById<CustomEditText>(R.id.account_settings_lastname).editText.textChanges()
                        .skipInitialValue()
                        .subscribe {
                            // This branch tests only the regex, whereas isLastNameValid, used by
                            // the other handlers, also requires non-empty text.
                            if (RegexLibrary.nameValidation.matches(it)) {
                                requireView().findViewById<CustomEditText>(R.id.account_settings_lastname)
                                        .setError(null, false)
                                requireView().findViewById<MaterialButton>(R.id.account_settings_save).isEnabled =
                                        isFirstNameValid() &&
                                                isPhoneNumberValid() &&
                                                didNamesOrNumberChange()

                            } else {
                                requireView().findViewById<MaterialButton>(R.id.account_settings_save).isEnabled = false
                                if (it.isNotEmpty()) {
                                    requireView().findViewById<CustomEditText>(R.id.account_settings_lastname).setError(
                                            getString(R.string.special_characters_error), true
                                    )
                                }
                            }
                        }
        )

        // The phone field's callback recomputes the save state with all four checks.
        requireView().findViewById<CustomEditText>(R.id.account_settings_phone).setupPhone {
            requireView().findViewById<MaterialButton>(R.id.account_settings_save).isEnabled =
                    isPhoneNumberValid() &&
                            isFirstNameValid() &&
                            isLastNameValid() &&
                            didNamesOrNumberChange()
        }

        // Debouncing by 500 ms turns a burst of toggles into one emission, sent 500 ms after the
        // last click, to AccountSettingsDialogFragmentPostUpdateInteractionsClosure4.
        disposable.add(
                requireView().findViewById<Switch>(R.id.account_settings_notifications).clicks()
                        .debounce(500, TimeUnit.MILLISECONDS)
                        .subscribe(AccountSettingsDialogFragmentPostUpdateInteractionsClosure4(this))
        )

        requireView().findViewById<MaterialButton>(R.id.account_settings_save)?.setOnSafeClickListener {
            // The update carries only the first name, last name and phone number, with no email.
            val user = User(
                    firstName = requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.text.toString(),
                    lastName = requireView().findViewById<CustomEditText>(R.id.account_settings_lastname).editText.text.toString(),
                    phone = Phone(requireView().findViewById<CustomEditText>(R.id.account_settings_phone).getPhoneNumber())
            )
            // The serverResponse observer dismisses this modal whatever the outcome.
            ModalUtils.showLoadingModal(requireActivity())
            viewModel.updateProfile(user = user)
        }
    }

    // MARK: UI Validation
    private fun isFirstNameValid(): Boolean =
            requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.text.toString().let {
        // Empty text fails even when the regex would accept it.
        RegexLibrary.nameValidation.matches(it) && it.isNotEmpty() }

    private fun isLastNameValid(): Boolean =
            requireView().findViewById<CustomEditText>(R.id.account_settings_lastname).editText.text.toString().let {
        RegexLibrary.nameValidation.matches(it) && it.isNotEmpty() }

    private fun isPhoneNumberValid(): Boolean =
            requireView().findViewById<CustomEditText>(R.id.account_settings_phone).isValidPhone

    /**
     * Each comparison uses the field text against viewModel.user. For a stored Ana / Lee / 5551234
     * with the same values in the form, it returns false, and changing the last name to Lea
     * returns true. If viewModel.user.value is null, every comparison is against null, so it
     * returns true.
     */
    private fun didNamesOrNumberChange(): Boolean =
            requireView().findViewById<CustomEditText>(R.id.account_settings_firstname).editText.text.toString() !=
            viewModel.user.value?.firstName ||
                    requireView().findViewById<CustomEditText>(R.id.account_settings_lastname).editText.text.toString() !=
                    viewModel.user.value?.lastName ||
                    requireView().findViewById<CustomEditText>(R.id.account_settings_phone).getPhoneNumber() !=
                    viewModel.user.value?.phone?.number
}
