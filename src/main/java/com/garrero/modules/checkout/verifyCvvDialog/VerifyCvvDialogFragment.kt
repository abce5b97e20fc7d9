/*
 * Shows a full-screen, top-anchored dialog that asks for the CVV of a PaymentMethod passed in the
 * arguments, which getBundle builds. Views are set up 200 ms after onStart, and then the keyboard
 * is requested for the CVV field. Each text change checks the CVV against the card type to enable
 * the place-order button. Pressing that button writes the CVV into the card, hands the card back
 * through updatePreviousStackEntry and pops the back stack. The close button, the back key and a
 * missing card also pop the back stack.
 */
package com.garrero.modules.checkout.verifyCvvDialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.zalrofen.models.PaymentMethod
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.utils.PaymentUtils
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_fragment_verify_cvv.*

class VerifyCvvDialogFragment : BaseDialogFragment<Any>() {

    override var screenName: String = "Verify CVV"

    // Holds the CVV text-change subscription until onDestroy clears it.
    private var disposable : CompositeDisposable = CompositeDisposable()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An empty match-parent RelativeLayout serves as the dialog content. The window is
        // stretched to full screen with no dim and light system bars, and it resizes when the
        // keyboard opens.
        val layout = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            window?.apply {
                attributes?.gravity = Gravity.TOP
                setDimAmount(0f)
                decorView?.apply {
                    // The light navigation bar flag is only added from API 26 (O) upward.
                    systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    } else {
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    }
                }
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            setCancelable(true)

            // The back key is consumed only on ACTION_UP, where it pops the nav back stack. All
            // other events return false, so the dialog handles them itself.
            setOnKeyListener(DialogInterface.OnKeyListener{ _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return@OnKeyListener true
                    }
                }
                false
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_verify_cvv, container, false)
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        // This block is posted again on every onStart, so the click listeners and the text
        // subscription are added each time the fragment starts.
        handler.postDelayed({
            setupViews()
            setupInteraction()

            requestToShowKeyboard(verifycvv_cvv.editText)
        }, 200)
    }

    // Returns null when the argument is absent or is not a PaymentMethod.
    private fun retrieveCard() = arguments?.getSerializable(PARAM_MODEL) as? PaymentMethod

    private fun setupViews() {
        // A null card type falls back to UNKNOWN for the CVV length limit and to an empty string
        // for the icon lookup. With no card, the dialog closes right away.
        retrieveCard()?.let { card ->
            verifycvv_cvv.limitCvc(card.type ?: "UNKNOWN")

            verifycvv_card_image.setImageResource(
                PaymentUtils.getCardIcon(card.type ?: "")
            )

            verifycvv_card_info.text = getString(R.string.card_ending_in, card.lastFour)
        }?:run {
            navController?.popBackStack()
        }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun setupInteraction() {
        verifycvv_close.setOnSafeClickListener {
            navController?.popBackStack()
        }

        disposable.add(
            verifycvv_cvv.editText.textChanges().skipInitialValue().subscribe{
                verifycvv_placeorder.isEnabled = verifycvv_cvv.isCvcValid(
                    retrieveCard()?.type ?: ""
                )
            }
        )

        verifycvv_placeorder.setOnSafeClickListener {
            // If no card can be read, the tap does nothing and the dialog stays open.
            retrieveCard()?.let { card ->
                card.cvv = verifycvv_cvv.editText.text.toString()
                updatePreviousStackEntry(true, card, this@VerifyCvvDialogFragment::class.java.simpleName)
                navController?.popBackStack()
            }
        }
    }


    companion object {
        private const val PARAM_MODEL = "modelKey"

        /**
         * The card is stored under PARAM_MODEL, the key that retrieveCard reads back.
         */
        fun getBundle(card: PaymentMethod) = bundleOf(PARAM_MODEL to card)
    }
}
