/*
 * A full-screen, top-anchored dialog for the second reset-password step. The user enters an email
 * (prefilled from the arguments when present), a new password and a verification code. The submit
 * button is enabled only while all three pass validation. Submitting sends a type-1 Authentication
 * through CustomerViewModel. A successful type-1 response stores the email and password in
 * SecureStorage and pops the navigation back stack; any other response shows its reason. Setup
 * runs once, 250 ms after the first onStart, and the text subscriptions it creates live in a
 * CompositeDisposable cleared in onDestroy.
 */
package com.garrero.modules.navBarMenu.authorization.resetPassword

import android.annotation.SuppressLint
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
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.viewModels.CustomerViewModel
import com.zalrofen.models.Authentication
import com.zalrofen.models.ServerResponse
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SecureStorage
import com.zalrofen.services.ui.views.CustomEditText
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable

class ChangePasswordDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Reset Password Step 2"
    /**
     * Holds the three text-change subscriptions so onDestroy can drop them together.
     */
    private var disposable = CompositeDisposable()
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var secureStorage:SecureStorage

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parentLayout = RelativeLayout(requireContext())
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(parentLayout)
            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)
            // The light navigation bar flag exists only from API 26, so older versions get just
            // the stable-layout and light-status-bar flags.
            window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(true)
            // Back is acted on only at ACTION_UP, where it pops the nav back stack and consumes
            // the key. ACTION_DOWN and other keys return false and fall through to default
            // handling.
            setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    navController?.popBackStack()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_change_password, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        // isFirstTime comes from the base class. After the first start it stays false, so a later
        // onStart does not add duplicate subscriptions or a second observer.
        if (!isFirstTime) return
        isFirstTime = false
        // Until this runs, viewModel and secureStorage are uninitialized and the button has no
        // click listener.
        handler.postDelayed({
            retrieveEmail()?.let { email -> requireView().findViewById<CustomEditText>(R.id.change_password_email).editText.setText(email) }
            // Storage and view model are set up before the interactions because the click handler
            // uses viewModel and the response observer uses secureStorage.
            setupSecureStorage()
            setupViewModel()
            setupInteractions()
        }, 250)
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Reads the same "modelKey" entry that getBundle writes. Returns null when there are no
     * arguments or no such entry.
     */
    private fun retrieveEmail(): String? {
        return arguments?.getString("modelKey")
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.change_password_close)?.setOnSafeClickListener {
            navController?.popBackStack()
        }

        // RxBinding's textChanges emits the current text on subscribe, so validateFields runs
        // right away. The button state therefore reflects the prefilled email before any typing.
        disposable.add(requireView().findViewById<CustomEditText>(R.id.change_password_email).editText.textChanges().subscribe {
            validateFields()
        })
        disposable.add(requireView().findViewById<CustomEditText>(R.id.change_password_password).editText.textChanges().subscribe {
            validateFields()
        })
        disposable.add(requireView().findViewById<CustomEditText>(R.id.change_password_verification_code).editText.textChanges().subscribe {
            validateFields()
        })

        requireView().findViewById<MaterialButton>(R.id.change_password_button)?.setOnSafeClickListener {
            // type = 1 matches the it.type == 1 check in the response observer. Fields are read at
            // click time.
            viewModel.changePassword(Authentication(
                type = 1,
                email = requireView().findViewById<CustomEditText>(R.id.change_password_email).editText.text.toString(),
                password = requireView().findViewById<CustomEditText>(R.id.change_password_password).editText.text.toString(),
                verificationCode = requireView().findViewById<CustomEditText>(R.id.change_password_verification_code).editText.text.toString()
            ))
        }
    }

    private fun setupSecureStorage(){
        secureStorage = SecureStorage(requireContext())
    }

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)
        viewModel.serverResponse.observe(viewLifecycleOwner, Observer<ServerResponse> {
            // The !! throws if isSuccessful is null. A successful response of another type takes
            // the error branch.
            if (it.isSuccessful!! && it.type == 1) {
                requireView().findViewById<TextView>(R.id.change_password_error).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.change_password_error).text = ""
                // Stores whatever the email and password fields hold when the response arrives,
                // not when the click happened.
                secureStorage.store(
                    requireView().findViewById<CustomEditText>(R.id.change_password_email).editText.text.toString(),
                    requireView().findViewById<CustomEditText>(R.id.change_password_password).editText.text.toString()
                )
                navController?.popBackStack()
            } else {
                // A null reason still shows the error view, only with empty text.
                requireView().findViewById<TextView>(R.id.change_password_error).text = it.reason ?: ""
                requireView().findViewById<TextView>(R.id.change_password_error).visibility = View.VISIBLE
                requireView().findViewById<ScrollView>(R.id.change_password_scrollview).smoothScrollTo(0, 0);
            }
        })
    }

    /**
     * Example: valid email, valid password and an empty verification code leave the button
     * disabled. A single non-blank code character enables it.
     */
    private fun validateFields() {
        requireView().findViewById<MaterialButton>(R.id.change_password_button).isEnabled =
            requireView().findViewById<CustomEditText>(R.id.change_password_email).isValidEmail() &&
                    requireView().findViewById<CustomEditText>(R.id.change_password_password).isValidPassword() &&
                    requireView().findViewById<CustomEditText>(R.id.change_password_verification_code).editText.text.isNotEmpty()
    }

    companion object {
        /**
         * Builds the arguments that retrieveEmail reads, so the email field starts prefilled.
         */
        fun getBundle(email: String): Bundle {
            return bundleOf("modelKey" to email)
        }
    }
}
