/*
 * Hosts a full-screen dialog that swaps a login form and a signup form inside one frame, and sends
 * each form's submit to CustomerViewModel. Each submit saves the entered email and password in
 * `credentials` and shows a loading modal. The single serverResponse observer then hides the modal
 * and either shows the failure reason or, on success, stores the credentials and leaves the
 * dialog. Each setup*Interactions call clears the shared CompositeDisposable before it subscribes,
 * so only the visible form's text watchers stay live, and onDestroyView clears it again. Activity
 * results reach the Facebook CallbackManager once the activity has registered this fragment.
 */
package com.garrero.modules.navBarMenu.authorization.login

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.facebook.CallbackManager
import com.garrero.R
import com.garrero.modules.navBarMenu.authorization.resetPassword.ChangePasswordDialogFragment
import com.garrero.utils.navigation.BaseActivity
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.navigation.NavigationUtils
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.zalrofen.models.Authentication
import com.zalrofen.models.Phone
import com.zalrofen.models.User
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SecureStorage
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.utils.RegexLibrary
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable

class LoginSignupDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Login"

    /**
     * Created in onViewCreated after the fragment is registered for activity results, which is why
     * onActivityResult checks isInitialized before forwarding.
     */
    lateinit var facebookCallBackManager: CallbackManager
    private lateinit var viewModel: CustomerViewModel
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private val disposable = CompositeDisposable()
    /**
     * The email and password of the last submit, or null before any submit; forgot password stores
     * an empty password, since only the email is read for a reset.
     */
    private var credentials: Pair<String, String>? = null

    companion object {
        /**
         * The dialog needs no arguments, so the bundle is empty.
         */
        fun getBundle(): Bundle = bundleOf()
    }

    /**
     * The dialog content is an empty RelativeLayout; the real form comes from onCreateView. The
     * window fills the screen, sits at the top and has no dim.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parentLayout = RelativeLayout(requireContext())
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(parentLayout)
            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The window resizes when the keyboard opens, so the form stays above it.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(true)
            // Back acts on key release: the nav back stack is popped and true consumes the event,
            // so the dialog's own cancel does not also run. The press returns false.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    navController?.popBackStack()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_login_signup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? BaseActivity)?.registerFragmentForOnActivityResult(this)
        view.findViewById<ImageView>(R.id.login_signup_close).setOnSafeClickListener {
            navController?.popBackStack()
        }
        setupViewModel()
        facebookCallBackManager = CallbackManager.Factory.create()
        // The login form is shown first, without animation.
        showLogin(false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    override fun onDestroyView() {
        disposable.clear()
        (activity as? BaseActivity)?.unregisterFragmentForOnActivityResult(this)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (this::facebookCallBackManager.isInitialized) {
            facebookCallBackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory).get(CustomerViewModel::class.java)
        // Bound to viewLifecycleOwner, so responses stop arriving once the view is destroyed.
        viewModel.serverResponse.observe(viewLifecycleOwner, {
            ModalUtils.dismissLoadingModal()
            if (!it.isSuccessful!!) {
                (view?.findViewById<TextView>(R.id.login_error) ?: view?.findViewById<TextView>(R.id.signup_error))?.apply {
                    text = it.reason ?: ""
                    visibility = View.VISIBLE
                }
                return@observe
            }
            when (it.type) {
                // Logged in or signed up
                1, 8 -> {
                    credentials?.let { credential ->
                        SecureStorage(requireContext()).store(credential.first, credential.second)
                        MemoryStorage.loggedInCredential = credential
                    }
                    // MainActivity may already have put the name prompt above this dialog: keep it
                    val namePrompt = navController?.currentBackStackEntry?.takeIf { entry -> entry.destination.id == R.id.editNameDialogFragment }
                    navController?.popBackStack(R.id.loginSignupDialogFragment, true)
                    namePrompt?.let { entry -> navigate(R.id.editNameDialogFragment, entry.arguments) }
                }
                // Reset code sent: step 2 sets the new password
                7 -> navigate(
                    R.id.changePasswordDialogFragment,
                    ChangePasswordDialogFragment.getBundle(credentials?.first ?: ""),
                    NavigationUtils.getNavOption(popUpTo = R.id.loginSignupDialogFragment, popUpInclusive = true)
                )
            }
        })
    }

    /**
     * With animate the frame starts fully transparent. The posted runnable gets the frame, this
     * fragment and the flag, and runs from the frame's message queue after the current pass.
     */
    fun showLogin(animate: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.login_signup_frame).apply {
            if (animate) alpha = 0f
            post(LoginSignupDialogFragmentShowLoginInlinedApplyLambda1(this, this@LoginSignupDialogFragment, animate))
        }
    }

    fun showSignup(animate: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.login_signup_frame).apply {
            if (animate) alpha = 0f
            post(LoginSignupDialogFragmentShowSignupInlinedApplyLambda1(this, this@LoginSignupDialogFragment, animate))
        }
    }

    /**
     * Clearing first stops the signup watchers. Login needs a valid email and a non-empty
     * password, while forgot password needs only the email. Example: a valid email and an empty
     * password leave login disabled but forgot password enabled.
     */
    fun setupLoginInteractions() {
        disposable.clear()
        val email = requireView().findViewById<CustomEditText>(R.id.login_email)
        val password = requireView().findViewById<CustomEditText>(R.id.login_password)
        val forgotPassword = requireView().findViewById<TextView>(R.id.login_forgot_password)
        val button = requireView().findViewById<MaterialButton>(R.id.login_button)

        listOf(email, password).forEach { field ->
            disposable.add(field.editText.textChanges().subscribe {
                button.isEnabled = email.isValidEmail() && password.editText.text.isNotEmpty()
                forgotPassword.isEnabled = email.isValidEmail()
            })
        }

        button.setOnSafeClickListener {
            // Captured at click time so the observer can persist exactly what was sent.
            credentials = Pair(email.editText.text.toString(), password.editText.text.toString())
            ModalUtils.showLoadingModal(requireActivity())
            viewModel.login(Authentication(type = 1, email = credentials?.first, password = credentials?.second))
        }
        forgotPassword.setOnSafeClickListener {
            credentials = Pair(email.editText.text.toString(), "")
            ModalUtils.showLoadingModal(requireActivity())
            viewModel.resetPassword(Authentication(email = credentials?.first))
        }
        requireView().findViewById<View>(R.id.login_show_signup).setOnSafeClickListener { showSignup(true) }
    }

    fun setupSignupInteractions() {
        disposable.clear()
        val firstName = requireView().findViewById<CustomEditText>(R.id.signup_firstname)
        val lastName = requireView().findViewById<CustomEditText>(R.id.signup_lastname)
        val email = requireView().findViewById<CustomEditText>(R.id.signup_email)
        val phone = requireView().findViewById<CustomEditText>(R.id.signup_phone)
        val password = requireView().findViewById<CustomEditText>(R.id.signup_password)
        val button = requireView().findViewById<MaterialButton>(R.id.signup_button)

        // Enables signup only when both names are non-empty and match nameValidation, and the
        // email, phone and password checks all pass. Every field change calls it.
        fun validate() {
            button.isEnabled = listOf(firstName, lastName).all {
                it.editText.text.isNotEmpty() && RegexLibrary.nameValidation.matches(it.editText.text)
            } && email.isValidEmail() && phone.isValidPhone && password.isValidPassword()
        }
        listOf(firstName, lastName).forEach { field ->
            disposable.add(field.editText.textChanges().subscribe {
                // The name error is shown or cleared per field, and validate still runs, so the
                // button reflects the error.
                if (RegexLibrary.nameValidation.matches(it)) field.setError(null, false)
                else field.setError(getString(R.string.special_characters_error), true)
                validate()
            })
        }
        listOf(email, password).forEach { field ->
            disposable.add(field.editText.textChanges().subscribe { validate() })
        }
        // Phone changes come through setupPhone's callback rather than textChanges.
        phone.setupPhone { validate() }

        button.setOnSafeClickListener {
            credentials = Pair(email.editText.text.toString(), password.editText.text.toString())
            ModalUtils.showLoadingModal(requireActivity())
            viewModel.signup(User(
                firstName = firstName.editText.text.toString(),
                lastName = lastName.editText.text.toString(),
                email = credentials?.first,
                password = credentials?.second,
                phone = Phone(phone.getPhoneNumber())
            ))
        }
        // Switches back to the login form with animation.
        requireView().findViewById<View>(R.id.signup_show_login).setOnSafeClickListener { showLogin(true) }
    }
}
