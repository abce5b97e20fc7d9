/*
 * Edits a User's first and last name in a full-screen dialog. The User from the arguments fills
 * two fields, and their text changes drive per-field errors and whether Save is enabled. Save
 * shows a loading modal and sends an updated copy of the User to CustomerViewModel.updateProfile.
 * The view model's serverResponse then closes the dialog on success or shows the reason inline.
 */
package com.garrero.modules.checkout.editNameDialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.zalrofen.models.User
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.utils.RegexLibrary
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable

class EditNameDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Edit Name"

    private lateinit var viewModel: CustomerViewModel
    /**
     * NewInstanceFactory builds CustomerViewModel through its no-argument constructor, and
     * setupViewModel scopes it to this fragment.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private val disposable = CompositeDisposable()

    companion object {
        // Stores the User under "modelKey", the key that retrieveUser reads back with
        // getSerializable, so the two keys must change together.
        fun getBundle(user: User): Bundle = bundleOf("modelKey" to user)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parentLayout = RelativeLayout(requireContext())
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(parentLayout)
            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // The name must be fixed: back does not close the dialog
            setCancelable(false)
            // Returning true for both the down and the up back events consumes them; every other
            // key returns false and is handled as usual.
            setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_edit_name, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retrieveUser()?.let {
            view.findViewById<CustomEditText>(R.id.edit_name_firstname).editText.setText(it.firstName)
            view.findViewById<CustomEditText>(R.id.edit_name_lastname).editText.setText(it.lastName)
        }
        setupViewModel()
        // Prefilling runs before this because textChanges emits the current text on subscribe, so
        // the prefilled names are validated and the Save state is set at once.
        setupInteractions()
    }

    override fun onDestroyView() {
        // clear() disposes the subscriptions but keeps the container usable, so a recreated view
        // can add new ones.
        disposable.clear()
        super.onDestroyView()
    }

    private fun retrieveUser(): User? = arguments?.getSerializable("modelKey") as? User

    private fun setupViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory).get(CustomerViewModel::class.java)
        viewModel.serverResponse.observe(viewLifecycleOwner, {
            // Every response hides the loading modal, even one whose type is then ignored.
            ModalUtils.dismissLoadingModal()
            if (it.type != 9) return@observe
            if (it.isSuccessful!!) {
                dialogParentActivity?.updateParentActivityWithSuccess(EditNameDialogFragment::class.java.simpleName)
                navController?.popBackStack()
            } else {
                // On failure the dialog stays open and shows the reason, or an empty text when
                // reason is null.
                requireView().findViewById<TextView>(R.id.edit_name_error).apply {
                    text = it.reason ?: ""
                    visibility = View.VISIBLE
                }
                dialogParentActivity?.updateParentActivityWithFailure(EditNameDialogFragment::class.java.simpleName)
            }
        })
    }

    private fun setupInteractions() {
        listOf(R.id.edit_name_firstname, R.id.edit_name_lastname).forEach { id ->
            val field = requireView().findViewById<CustomEditText>(id)
            disposable.add(field.editText.textChanges().subscribe {
                // Each field marks only itself: a regex match clears its error, and a mismatch
                // shows the special-characters message.
                if (RegexLibrary.nameValidation.matches(it)) field.setError(null, false)
                else field.setError(getString(R.string.special_characters_error), true)
                // Save is checked again on every change in either field. For example, first "Ana"
                // and last "" leaves Save disabled, because isNameValid also needs non-empty text.
                requireView().findViewById<MaterialButton>(R.id.edit_name_save).isEnabled = isNameValid(R.id.edit_name_firstname) && isNameValid(R.id.edit_name_lastname)
            })
        }

        requireView().findViewById<MaterialButton>(R.id.edit_name_save).setOnSafeClickListener {
            // Without a User in the arguments the click does nothing and no modal is shown.
            val user = retrieveUser() ?: return@setOnSafeClickListener
            ModalUtils.showLoadingModal(requireActivity())
            // copy keeps every other User field and replaces only the names; a null id is sent as
            // an empty string.
            viewModel.updateProfile(user.id ?: "", user.copy(
                firstName = requireView().findViewById<CustomEditText>(R.id.edit_name_firstname).editText.text.toString(),
                lastName = requireView().findViewById<CustomEditText>(R.id.edit_name_lastname).editText.text.toString()
            ))
        }
    }

    private fun isNameValid(id: Int): Boolean =
        requireView().findViewById<CustomEditText>(id).editText.text.toString().let {
            RegexLibrary.nameValidation.matches(it) && it.isNotEmpty()
        }
}
