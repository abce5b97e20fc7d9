/*
 * Shows a bottom dialog where the user enters a promo code for the shopping cart passed in through
 * getBundle. On first start, after a 200 ms delay, it creates the OrderViewModel and wires the
 * input; the apply button is enabled only while the field has text. Applying writes the code onto
 * the argument cart, shows a loader and asks the view model to validate the order. Each cart the
 * view model emits hides the loader. If that cart carries error 35001 or 35002, an error message
 * is shown and the code is cleared. Otherwise the code is kept, the previous back-stack entry is
 * flagged, and the dialog pops.
 */
package com.garrero.modules.checkout.promoCodeDialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.viewModels.OrderViewModel
import com.zalrofen.models.ShoppingCart
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_fragment_promo.*

class PromoCodeDialogFragment: BaseDialogFragment<Any>() {

    override var screenName: String = "Promo Code Modal"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.attributes?.gravity = Gravity.BOTTOM

        dialog.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        dialog.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.s_round_top_16, null))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setCancelable(true)
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                // Only Back's key-up is consumed, and it pops the nav back stack instead of
                // letting the dialog cancel itself. Key-down and every other key return false and
                // get default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return true
                    }
                }
                return false
            }
        })

        return dialog
    }

    companion object {
        fun getBundle(shoppingCart: ShoppingCart): Bundle {
            // The key "modelKey" must match the one read in retrieveShoppingCart.
            return bundleOf(
                Pair("modelKey", shoppingCart)
            )
        }
    }

    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var orderViewModel: OrderViewModel

    private val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_promo, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        // The isFirstTime guard runs the setup once per fragment, while the keyboard is requested
        // on every start.
        handler.postDelayed({
            if (isFirstTime) {
                isFirstTime = false
                setupViewModel()
                setupInteraction()
            }
            requestToShowKeyboard(promocode_edittext)
        }, 200)
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    private fun retrieveShoppingCart(): ShoppingCart? {
        // Returns null when arguments are missing or hold no ShoppingCart, and then applyPromoCode
        // does nothing.
        return arguments?.getSerializable("modelKey") as? ShoppingCart
    }

    private fun setupViewModel() {
        // NewInstanceFactory with this fragment as owner gives a view model scoped to this dialog.
        viewModelProvider= ViewModelProvider(this, viewModelFactory)
        orderViewModel = viewModelProvider.get(OrderViewModel::class.java)
        orderViewModel.shoppingCart.observe(viewLifecycleOwner) { shoppingCart: ShoppingCart ->
            promo_loading.visibility = View.GONE
            validatePromo(shoppingCart)
        }
    }

    private fun setupInteraction() {
        promocode_button?.setOnSafeClickListener {
            applyPromoCode()
        }

        // textChanges emits the current text on subscribe, so an empty field starts with the
        // button disabled.
        disposable.add(promocode_edittext.textChanges()
            .subscribe {
                promocode_button.isEnabled = it.isNotEmpty()
        })
    }

    private fun applyPromoCode() {
        // Retrieve the shopping cart
        val shoppingCart = retrieveShoppingCart()

        if (shoppingCart != null) {
            if (promocode_edittext.text.isNotEmpty()) {
                // Apply promo code to the shopping cart
                shoppingCart.promoCode = promocode_edittext.text.toString()

                // Loading
                promo_loading.visibility = View.VISIBLE

                // Submit order to validate the promo code
                orderViewModel.validateOrder(shoppingCart)
            }
        }
    }

    private fun validatePromo(shoppingCart: ShoppingCart) {
        // Look for a promo-related error returned by the validation
        val error = shoppingCart.errors?.firstOrNull { it.code == "35001" || it.code == "35002" }
        error?.let {
            when (it.code) {
                "35001" -> {
                    // The message is formatted with the code from the returned cart, or with the
                    // typed text if that code is null.
                    promocode_error.text = String.format(getString(R.string.promo_invalid), shoppingCart.promoCode ?: promocode_edittext.text.toString())
                    retrieveShoppingCart()?.promoCode = null
                    promocode_error.visibility = View.VISIBLE
                }
                "35002" -> {
                    promocode_error.text = getString(R.string.better_promo_applied)
                    promocode_error.visibility = View.VISIBLE
                    retrieveShoppingCart()?.promoCode = null
                }
            }
            // Returning here keeps the dialog open so the user can edit the code.
            return
        }
        // Validation passed, continue with submitting
        proceedWithPromo(shoppingCart)
    }

    private fun proceedWithPromo(shoppingCart: ShoppingCart) {
        promocode_error.visibility = View.GONE
        // The validated code is copied onto the argument cart, and the previous entry receives
        // true keyed by this class's simple name.
        retrieveShoppingCart()?.promoCode = shoppingCart.promoCode
        updatePreviousStackEntry(true, this@PromoCodeDialogFragment::class.java.simpleName)
        navController?.popBackStack()
    }
}
