/*
 * Shows a full-screen, bottom-anchored dialog where the user types a card number, expiry date, CVC
 * and postal code. The parent screen's name sets one of three modes: from
 * SelectPaymentMethodDialogFragment the card is kept only in memory, from CheckoutFragment an
 * existing method passed in the arguments is replaced, and otherwise the card is sent to
 * CustomerViewModel. Each field listener ends in validate(), which either builds validatedCard or
 * clears it and turns the save button on or off to match. Save runs addCard(), which uses
 * validatedCard. The view model's observers close the dialog when a card comes back and show a
 * modal when a request fails.
 */
package com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod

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
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.navBarMenu.paymentMethod.SelectPaymentMethodDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.zalrofen.models.Address
import com.zalrofen.models.PaymentMethod
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.views.CustomEditText
import com.zalrofen.services.ui.views.TextViewTopLeft
import com.zalrofen.services.utils.CardUtils
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable

class AddPaymentMethodDialogFragment : BaseDialogFragment<Any?>() {

    companion object {

        /**
         * Builds the arguments that retrieveUserId() and retrievePaymentMethod() read back. A null
         * paymentMethod leaves "queryKey" out, so retrievePaymentMethod() returns null. In
         * checkout mode that leaves the error label text unchanged and makes addCard() do nothing.
         */
        fun getBundle(userId: String, paymentMethod: PaymentMethod? = null) = Bundle().apply {

            putString("modelKey", userId)

            paymentMethod ?.let {
                putSerializable("queryKey", it)
            }
        }
    }

    override var screenName = "Add Payment Method"

    private val disposable = CompositeDisposable()

    /**
     * Set by validate() only while all four fields pass, and null otherwise. addCard() does
     * nothing while it is null. The card observer copies its cvv.
     */
    private var validatedCard: PaymentMethod? = null

    private lateinit var viewModel: CustomerViewModel

    /**
     * Scoped to this fragment through ViewModelProvider(this, …) in setupViewModel(), so the
     * CustomerViewModel lives and dies with this dialog.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    private lateinit var viewModelProvider: ViewModelProvider

    private fun retrieveUserId(): String? {
        return arguments?.getString("modelKey")
    }

    private fun retrievePaymentMethod() : PaymentMethod? {
        // The safe cast gives null instead of throwing when the stored value is not a
        // PaymentMethod.
        return arguments?.getSerializable("queryKey") as? PaymentMethod
    }

    /**
     * The empty RelativeLayout is only a placeholder. DialogFragment later sets the view from
     * onCreateView as the dialog's content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val alertDialog = Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(content)
            // The window sits at the bottom with no dim behind it, so the screen underneath stays
            // fully visible while the sheet animates in.
            window?.attributes?.gravity = Gravity.BOTTOM
            window?.setDimAmount(0f)

            // LIGHT_NAVIGATION_BAR exists only from API 26, so older versions get just the light
            // status bar flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window?.decorView?.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                )
            } else {
                window?.decorView?.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                )
            }

            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            // Keeps the keyboard open and resizes the window, so the fields and save button stay
            // above the keyboard.
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            setCancelable(true)
            // Back is handled on key release by popping the navigation stack. Returning true
            // consumes the release, so the dialog's own cancel handling does not also close it.
            // Other keys and key-down events return false and pass through.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    navController?.popBackStack()
                    true
                } else {
                    false
                }
            }
        }
        return alertDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_add_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Interactions and observers are attached after a short delay
        handler.postDelayed({
            setupInteractions()
            setupViewModel()
        }, 250)
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart because the dialog window exists by then. Checkout-launched dialogs
        // get the v_close icon and a slide up/down animation, and the other modes slide in from
        // the right.
        if(parentName == CheckoutFragment::class.java.simpleName) {
            requireView().findViewById<ImageView>(R.id.add_payment_method_close)
                .apply {
                    setImageResource(R.drawable.v_close)
                }
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        } else {
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideFromRight)
        }
    }

    override fun onDestroy() {
        // Disposes the CVC and postal-code subscriptions added in setupInteractions().
        disposable.clear()
        super.onDestroy()
    }

    private fun setupViews() {
        // Picks the layout variant from the caller's class name. Any caller other than the two
        // listed gets the normal add view.
        when(parentName) {
            SelectPaymentMethodDialogFragment::class.java.simpleName -> {
                setupLocalAddView()
            }
            CheckoutFragment::class.java.simpleName -> {
                setupEditView()
            }
            else -> {
                setupNormalAddView()
            }
        }
        requestToShowKeyboard(requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).editText)
        // A company address country of "CAN" also changes the required postal-code length to 7 in
        // validate() and switchToNextIncompleteField().
        if(MemoryStorage.company?.address?.country == "CAN") {
            requireView().findViewById<CustomEditText>(R.id.add_payment_zipcode).setupCanadianPostalCode()
        }
    }

    /**
     * Normal add shows the divider and the authorization-charge text and hides the error label.
     */
    private fun setupNormalAddView() {
        requireView().findViewById<View>(R.id.add_payment_button_divider).visibility = View.VISIBLE
        requireView().findViewById<TextViewTopLeft>(R.id.add_payment_error).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.add_payment_authorizationcharge).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.add_payment_method_title).text = getString(R.string.add_payment_method)
        requireView().findViewById<MaterialButton>(R.id.add_payment_save).text = getString(R.string.save_payment_method)
    }

    /**
     * Local add hides the divider, the authorization-charge text and the error label, and labels
     * save with paymentmethod_add_card.
     */
    private fun setupLocalAddView() {
        requireView().findViewById<View>(R.id.add_payment_button_divider).visibility = View.GONE
        requireView().findViewById<TextViewTopLeft>(R.id.add_payment_error).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.add_payment_authorizationcharge).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.add_payment_method_title).text = getString(R.string.add_payment_method)
        requireView().findViewById<MaterialButton>(R.id.add_payment_save).text = getString(R.string.paymentmethod_add_card)
    }

    /**
     * Edit mode shows the error label and fills it with the ending of the card being replaced.
     * lastFour is preferred and cardNumberEnding is the fallback. If both are null, the label
     * shows without that text being set.
     */
    private fun setupEditView() {
        requireView().findViewById<View>(R.id.add_payment_button_divider).visibility = View.GONE
        requireView().findViewById<TextViewTopLeft>(R.id.add_payment_error).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.add_payment_authorizationcharge).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.add_payment_method_title).text = getString(R.string.paymentmethod_edit_payment)
        requireView().findViewById<MaterialButton>(R.id.add_payment_save).text = getString(R.string.paymentmethod_add_card)

        retrievePaymentMethod()?.apply {
            (lastFour ?: cardNumberEnding)?.let {
                requireView().findViewById<TextViewTopLeft>(R.id.add_payment_error)
                    .apply {
                        text = getString(R.string.paymentmethod_error_variable, it)
                    }
            }
        }
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.add_payment_method_close)
            ?.setOnSafeClickListener { navController?.popBackStack() }
        // A number counts as complete at 15 characters when the detected type is "American
        // Express" and at 16 otherwise. For example, on the 16th digit of a non-Amex number, a
        // valid number moves focus on and clears the shake, and an invalid one shakes. validate()
        // runs in both cases. At any other length the button is only disabled.
        requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).setupCreditCard { text, cardType ->
            val isValid = requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).isCreditCardValid()
            if (cardType == "American Express" && text.length == 15) {
                if (isValid) {
                    switchToNextIncompleteField()
                    requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).resetShakeError()
                } else {
                    requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).showShakeError()
                }
                validate()
            } else if (cardType != "American Express" && text.length == 16) {
                if (isValid) {
                    switchToNextIncompleteField()
                    requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).resetShakeError()
                } else {
                    requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).showShakeError()
                }
                validate()
            } else {
                requireView().findViewById<MaterialButton>(R.id.add_payment_save).isEnabled = false
            }
            // Runs on every change, so the CVC length limit follows the detected card type as the
            // number is typed.
            requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).limitCvc(cardType)
        }

        // The expiry counts as complete at 4 characters. An invalid date keeps focus in place, but
        // validate() still runs, and it fails that check and disables save.
        requireView().findViewById<CustomEditText>(R.id.add_payment_expdate).setupCreditCardExpirationDate { text ->
            if(text.length == 4) {
                if (requireView().findViewById<CustomEditText>(R.id.add_payment_expdate).isCreditCardExpDateValid()){
                    switchToNextIncompleteField()
                }
                validate()
            } else {
                requireView().findViewById<MaterialButton>(R.id.add_payment_save)
                    .isEnabled = false
            }
        }

        // The CVC counts as complete when its length equals maxLength. If maxLength is null, the
        // callback does nothing. The postal code runs validate() on every change without moving
        // focus. skipInitialValue ignores the value present when the subscription starts.
        disposable.addAll(
            requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).editText.textChanges()
                .skipInitialValue()
                .subscribe { text ->
                    requireView().findViewById<CustomEditText>(R.id.add_payment_cvc)
                        .maxLength?.also { maxLength ->
                            if (text.length == maxLength) {
                                switchToNextIncompleteField()
                                validate()
                            } else {
                                requireView().findViewById<MaterialButton>(R.id.add_payment_save).isEnabled =
                                    false
                            }
                        }
                },
            requireView().findViewById<CustomEditText>(R.id.add_payment_zipcode).editText.textChanges()
                .skipInitialValue()
                .subscribe { validate() }
        )

        // Save only calls addCard(). Whether the button can be tapped depends on the isEnabled
        // value that validate() sets.
        requireView().findViewById<MaterialButton>(R.id.add_payment_save)
            ?.setOnSafeClickListener { addCard() }
    }

    /**
     * Nothing happens unless validate() has produced validatedCard.
     */
    private fun addCard() {
        validatedCard ?.also { card ->
            when (parentName) {
                SelectPaymentMethodDialogFragment::class.java.simpleName -> {
                    // Local mode stores the card in MemoryStorage, passes it back to the previous
                    // stack entry and closes without any view-model call.
                    MemoryStorage.localCard = card
                    updatePreviousStackEntry(true, card)
                    navController?.popBackStack()
                }
                CheckoutFragment::class.java.simpleName -> {
                    // Editing copies id and isLocal from the method being replaced, so the new
                    // card takes its identity. A local card is swapped in memory, and any other
                    // card goes to the view model.
                    retrievePaymentMethod()?.also { method ->
                        card.id = method.id
                        card.isLocal = method.isLocal

                        if (card.isLocal) {
                            MemoryStorage.localCard = card
                            updatePreviousStackEntry(true, card)
                            navController?.popBackStack()
                        } else {
                            ModalUtils.showLoadingModal(requireActivity())
                            viewModel.addCreditCard(retrieveUserId() ?: "", card)
                        }
                    }
                }
                else -> {
                    // Shows the loading modal before calling addCreditCard. The card or
                    // serverResponse observer handles the result.
                    ModalUtils.showLoadingModal(requireActivity())
                    viewModel.addCreditCard(retrieveUserId() ?: "", card)
                }
            }
        }
    }

    /**
     * Checks the fields in order (number, expiry, CVC, postal code) and focuses the first
     * incomplete one. For example, a full Visa number, a set expiry and 2 of 3 CVC digits moves
     * focus to the CVC. If every field is complete, focus stays where it is.
     */
    private fun switchToNextIncompleteField() {
        val cardNumber = requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).getCreditCardNumber()
        val cardType = CardUtils.getCardType(cardNumber ?: "")
        when {
            (cardType == "American Express" && (cardNumber == null || cardNumber.length != 15)) -> {
                requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).editText.requestFocus()
            }
            (cardType != "American Express" && (cardNumber == null || cardNumber.length != 16)) -> {
                requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber).editText.requestFocus()
            }
            requireView().findViewById<CustomEditText>(R.id.add_payment_expdate).getCreditCardExpDate() == null -> {
                requireView().findViewById<CustomEditText>(R.id.add_payment_expdate).editText.requestFocus()
            }
            requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).editText.text?.length
                    // The Elvis operator binds tighter than !=, so a null maxLength compares
                    // against -1. That never matches a length, so the CVC field takes focus.
                    != requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).maxLength ?: -1 -> {
                requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).editText.requestFocus()
            }
            // Canadian postal codes take 7 characters, US ZIP codes 5
            requireView().findViewById<CustomEditText>(R.id.add_payment_zipcode).editText?.length() !=
                    if (MemoryStorage.company?.address?.country == "CAN") 7 else 5 -> requireView().findViewById<CustomEditText>(R.id.add_payment_zipcode).editText.requestFocus()
        }
    }

    /**
     * Run after each field change. The button's enabled state and validatedCard are both set from
     * the same isValid result.
     */
    private fun validate() {
        val cardType =
            CardUtils.getCardType(
                requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber)
                    .getCreditCardNumber() ?: ""
            )

        // All four conditions must hold: the number passes CardUtils.isCreditCardReal, the expiry
        // is valid, the CVC fits the card type, and the postal code is exactly 7 characters for
        // "CAN" or 5 otherwise.
        val isValid = CardUtils.isCreditCardReal(requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber)
            .getCreditCardNumber() ?: "") &&
            requireView().findViewById<CustomEditText>(R.id.add_payment_expdate).isCreditCardExpDateValid() &&
            requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).isCvcValid(cardType) &&
            requireView().findViewById<CustomEditText>(R.id.add_payment_zipcode).editText?.length() == if (MemoryStorage.company?.address?.country == "CAN") 7 else 5

        if (isValid) {
            // A new PaymentMethod is built on each passing call, so it always holds the latest
            // field values. The month and year come from the parsed expiry date.
            validatedCard = PaymentMethod(
                null,
                cardType,
                true,
                requireView().findViewById<CustomEditText>(R.id.add_payment_expdate)
                    .getCreditCardExpDate()?.monthValue,
                requireView().findViewById<CustomEditText>(R.id.add_payment_expdate)
                    .getCreditCardExpDate()?.year,
                false,
                requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber)
                    .getLastFour() ?: "",
                cardNumber = requireView().findViewById<CustomEditText>(R.id.add_payment_cardnumber)
                    .getCreditCardNumber() ?: "",
                cvv = requireView().findViewById<CustomEditText>(R.id.add_payment_cvc).editText.text.toString()
            ).apply {
                // The attached address holds only the postal code and the serverResponse value.
                address = Address().apply {
                    serverResponse = 12
                    zip = requireView().findViewById<CustomEditText>(R.id.add_payment_zipcode).editText.text.toString()
                }
            }
        } else {
            // Clearing the card here stops addCard() from sending old values once any field
            // becomes invalid again.
            validatedCard = null
        }
        requireView().findViewById<MaterialButton>(R.id.add_payment_save)
            .apply {
                isEnabled = isValid
            }
    }

    private fun setupViewModel() {
        // The view model is created here, after the delay in onViewCreated, so the observers below
        // attach only then.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)

        viewModel = viewModelProvider.get(CustomerViewModel::class.java)

        // A card from the view model ends the flow. In local-add mode its cvv is overwritten from
        // validatedCard, or set to an empty string if there is none. The card then goes back to
        // the previous stack entry, the keyboard is hidden and the dialog closes.
        viewModel.card.observe(
            viewLifecycleOwner,
            Observer { card ->
                if (parentName == SelectPaymentMethodDialogFragment::class.java.simpleName) {
                    card.cvv = validatedCard?.cvv ?: ""
                }
                updatePreviousStackEntry(true, card)
                hideKeyboard()
                navController?.popBackStack()
            }
        )

        // Only responses of type 12 are handled, and other types are ignored. This branch
        // dismisses the loading modal and shows the reason in an info modal when the request was
        // not successful.
        viewModel.serverResponse.observe(
            viewLifecycleOwner,
            Observer {
                when (it?.type) {
                    12 -> {
                        ModalUtils.dismissLoadingModal()
                        if (!it.isSuccessful!!) {
                            ModalUtils.displayInfoModal(
                                requireContext(),
                                message = it.reason ?: "",
                                button_1_text = getString(R.string.ok)
                            )
                        }
                    }
                }
            }
        )
    }
}
